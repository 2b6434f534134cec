// Stand-in for com.google.android.gms.cast.MediaInfo of Google Cast: what a receiver should load,
// named by its URL (content id) and content type.
package com.google.android.gms.cast

class MediaInfo private constructor(val contentId: String, val contentType: String?) {

    class Builder(private val contentId: String) {
        private var contentType: String? = null

        fun setContentType(contentType: String): Builder {
            this.contentType = contentType
            return this
        }

        fun build(): MediaInfo = MediaInfo(contentId, contentType)
    }
}
