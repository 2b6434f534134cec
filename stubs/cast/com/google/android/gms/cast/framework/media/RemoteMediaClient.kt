// Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient of Google Cast: sends
// load requests to the receiver of the connected device.
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaLoadRequestData
import com.pelvera.stubs.cast.StandInChromecast

class RemoteMediaClient internal constructor(private val device: StandInChromecast) {

    fun load(request: MediaLoadRequestData) {
        val media = request.mediaInfo ?: return
        device.load(media.contentId)
    }
}
