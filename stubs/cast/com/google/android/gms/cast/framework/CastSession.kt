// Stand-in for com.google.android.gms.cast.framework.CastSession of Google Cast: a connection to
// one Cast device, with the client that loads media on it.
package com.google.android.gms.cast.framework

import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.pelvera.stubs.cast.StandInChromecast

class CastSession internal constructor(internal val device: StandInChromecast) {
    val castDevice: CastDevice? = CastDevice(StandInChromecast.FRIENDLY_NAME)

    val remoteMediaClient: RemoteMediaClient? = RemoteMediaClient(device)
}
