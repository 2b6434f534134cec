/*
 * Names the three communication modes: messages, a call or a meeting.
 */
package com.pelvera.mobile.ui

enum class CommsMode {
    MESSAGES,
    CALL,
    MEETING,
}
