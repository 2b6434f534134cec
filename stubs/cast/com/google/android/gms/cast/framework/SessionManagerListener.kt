// Stand-in for com.google.android.gms.cast.framework.SessionManagerListener of Google Cast: the
// callbacks a session manager makes as a session starts, resumes, suspends and ends.
package com.google.android.gms.cast.framework

interface SessionManagerListener<T> {
    fun onSessionStarting(session: T)

    fun onSessionStarted(session: T, sessionId: String)

    fun onSessionStartFailed(session: T, error: Int)

    fun onSessionEnding(session: T)

    fun onSessionEnded(session: T, error: Int)

    fun onSessionResuming(session: T, sessionId: String)

    fun onSessionResumed(session: T, wasSuspended: Boolean)

    fun onSessionResumeFailed(session: T, error: Int)

    fun onSessionSuspended(session: T, reason: Int)
}
