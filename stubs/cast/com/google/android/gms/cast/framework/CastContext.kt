// Stand-in for com.google.android.gms.cast.framework.CastContext of Google Cast: the process-wide
// entry point holding the session manager. Creating it, as with the real framework, makes the
// MediaRouter able to find Cast devices.
package com.google.android.gms.cast.framework

import android.content.Context
import androidx.mediarouter.media.MediaRouter

class CastContext private constructor(router: MediaRouter) {
    val sessionManager: SessionManager = SessionManager(router)

    companion object {
        @Volatile
        private var shared: CastContext? = null

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext =
            shared ?: synchronized(this) {
                shared ?: CastContext(MediaRouter.getInstance(context)).also { shared = it }
            }
    }
}
