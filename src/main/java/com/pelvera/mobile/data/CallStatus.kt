/*
 * Names the stages a call can be in, plus an error state.
 */
package com.pelvera.mobile.data

enum class CallStatus {
    IDLE,
    CONNECTING,
    RINGING,
    IN_CALL,
    ERROR,
}
