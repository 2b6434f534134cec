// Stand-in for a Chromecast device on the local network. It shows as one MediaRouter route (the
// Cast SessionManager stand-in offers it), accepts a session, and when media is loaded on it, it
// fetches that URL over HTTP as a real receiver would, but always through this machine's loopback:
// the device "lives" on this machine, so whatever host the URL names, it connects to 127.0.0.1 on
// the URL's port, and no fetch reaches another address. What it fetched is kept as what the TV
// shows.
package com.pelvera.stubs.cast

import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object StandInChromecast {
    const val FRIENDLY_NAME = "Stand-in Chromecast"

    val route = MediaRouter.RouteInfo(
        id = "stand-in-chromecast",
        name = FRIENDLY_NAME,
        description = "Chromecast",
        controlCategories = listOf(
            CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID),
        ),
    )

    @Volatile
    var connected: Boolean = false
        private set

    /** The URL of the media last loaded, as the sender gave it. */
    @Volatile
    var loadedUrl: String? = null
        private set

    /** The bytes the device fetched for the loaded media, i.e. what the screen shows; null when idle. */
    @Volatile
    var shownMedia: ByteArray? = null
        private set

    internal fun connect() {
        connected = true
    }

    internal fun disconnect() {
        connected = false
    }

    internal fun stopMedia() {
        loadedUrl = null
        shownMedia = null
    }

    internal fun load(url: String) {
        if (!connected) return
        loadedUrl = url
        thread(name = "stand-in-chromecast-fetch", isDaemon = true) {
            // A failed fetch leaves the screen as it was, as a receiver that cannot load does.
            runCatching {
                val asked = URL(url)
                val loopback = URL("http", "127.0.0.1", asked.port, asked.file)
                val conn = loopback.openConnection() as HttpURLConnection
                conn.connectTimeout = 5_000
                conn.readTimeout = 5_000
                try {
                    if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
                    val bytes = conn.inputStream.use { it.readBytes() }
                    // A load that was replaced or stopped meanwhile does not reach the screen.
                    if (loadedUrl == url && connected) shownMedia = bytes
                } finally {
                    conn.disconnect()
                }
            }
        }
    }
}
