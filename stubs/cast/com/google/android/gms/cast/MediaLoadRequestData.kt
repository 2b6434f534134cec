// Stand-in for com.google.android.gms.cast.MediaLoadRequestData of Google Cast: a load request
// carrying the media to show.
package com.google.android.gms.cast

class MediaLoadRequestData private constructor(val mediaInfo: MediaInfo?) {

    class Builder {
        private var mediaInfo: MediaInfo? = null

        fun setMediaInfo(mediaInfo: MediaInfo): Builder {
            this.mediaInfo = mediaInfo
            return this
        }

        fun build(): MediaLoadRequestData = MediaLoadRequestData(mediaInfo)
    }
}
