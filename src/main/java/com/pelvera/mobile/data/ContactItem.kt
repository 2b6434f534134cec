/*
 * Holds one contact's numeric id, username, display name and phone number.
 */
package com.pelvera.mobile.data

data class ContactItem(
    val id: Int,
    val username: String,
    val displayName: String,
    val phoneNumber: String,
)
