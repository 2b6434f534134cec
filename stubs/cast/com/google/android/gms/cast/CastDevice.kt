// Stand-in for com.google.android.gms.cast.CastDevice of Google Cast (play-services-cast is not
// served here): the device a cast session is connected to, known by its friendly name.
package com.google.android.gms.cast

class CastDevice(val friendlyName: String?)
