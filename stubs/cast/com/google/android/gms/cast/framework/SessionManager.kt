// Stand-in for com.google.android.gms.cast.framework.SessionManager of Google Cast: starts a
// CastSession when a Cast route is selected in the MediaRouter, ends it on request, and tells the
// registered listeners. The only Cast device on this machine's stand-in network is
// StandInChromecast, which it offers to the router as its one route.
package com.google.android.gms.cast.framework

import android.os.Handler
import android.os.Looper
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.pelvera.stubs.cast.StandInChromecast
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class SessionManager internal constructor(private val router: MediaRouter) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<SessionManagerListener<CastSession>>()
    private val castCategory =
        CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)

    var currentCastSession: CastSession? = null
        private set

    init {
        router.addProvider { listOf(StandInChromecast.route) }
        router.addCallback(
            MediaRouteSelector.Builder().addControlCategory(castCategory).build(),
            object : MediaRouter.Callback() {
                override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo) {
                    if (route.id == StandInChromecast.route.id) startSession(StandInChromecast)
                }
            },
            0,
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> addSessionManagerListener(listener: SessionManagerListener<T>, sessionClass: Class<T>) {
        // Only Cast sessions exist here, so listeners for any other session type hear nothing.
        if (sessionClass == CastSession::class.java) {
            val castListener = listener as SessionManagerListener<CastSession>
            if (castListener !in listeners) listeners.add(castListener)
        }
    }

    fun <T> removeSessionManagerListener(listener: SessionManagerListener<T>, sessionClass: Class<T>) {
        if (sessionClass == CastSession::class.java) listeners.removeAll { it === listener }
    }

    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        listeners.forEach { it.onSessionEnding(session) }
        if (stopCasting) session.device.stopMedia()
        session.device.disconnect()
        currentCastSession = null
        router.unselect(MediaRouter.UNSELECT_REASON_STOPPED)
        mainHandler.post { listeners.forEach { it.onSessionEnded(session, 0) } }
    }

    private fun startSession(device: StandInChromecast) {
        currentCastSession?.let { endCurrentSession(stopCasting = true) }
        val session = CastSession(device)
        listeners.forEach { it.onSessionStarting(session) }
        // Connecting takes a moment on a real network; the start is reported on a later turn.
        mainHandler.post {
            device.connect()
            currentCastSession = session
            val sessionId = UUID.randomUUID().toString()
            listeners.forEach { it.onSessionStarted(session, sessionId) }
        }
    }
}
