/*
 * Carries one AI thread's id, title, model and update time as plain text.
 */
package com.pelvera.mobile.data

data class AiThreadSummary(
    val id: Int,
    val title: String,
    val model: String,
    val updatedAt: String,
)
