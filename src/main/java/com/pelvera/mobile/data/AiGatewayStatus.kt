/*
 * Holds one snapshot of a user's plan, edition and monthly AI token use.
 */
package com.pelvera.mobile.data

data class AiGatewayStatus(
    val plan: String,
    val edition: String,
    val proActive: Boolean,
    val freeMonthlyTokens: Int,
    val tokensUsedMonth: Int,
    val tokensRemainingFree: Int?,
    val gatewayConfigured: Boolean,
)
