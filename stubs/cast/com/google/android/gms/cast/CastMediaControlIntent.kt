// Stand-in for com.google.android.gms.cast.CastMediaControlIntent of Google Cast: the MediaRouter
// control category that marks routes able to run a given receiver application.
package com.google.android.gms.cast

object CastMediaControlIntent {
    // The receiver application every Cast device runs for plain media.
    const val DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845"

    @JvmStatic
    fun categoryForCast(applicationId: String): String =
        "com.google.android.gms.cast.CATEGORY_CAST/$applicationId"
}
