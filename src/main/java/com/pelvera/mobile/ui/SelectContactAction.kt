/*
 * Used as a no-argument click callback: it selects the contact named by uname and opens message
 * search, filled with the current contact search text.
 */
package com.pelvera.mobile.ui

import androidx.compose.runtime.MutableState
import com.pelvera.mobile.data.ContactItem

internal class SelectContactAction(
    private val uname: String,
    private val contacts: MutableState<List<ContactItem>>,
    private val selectedPeer: MutableState<ContactItem?>,
    private val contactSearchQuery: MutableState<String>,
    private val messageSearchQuery: MutableState<String>,
    private val messageSearchOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // If no loaded contact has this username, a new ContactItem is built from uname instead,
        // so the selected peer is never null after this runs.
        selectedPeer.value = contacts.value.firstOrNull { it.username == uname }
            ?: ContactItem(0, uname, uname, "")
        messageSearchQuery.value = contactSearchQuery.value
        messageSearchOpen.value = true
    }
}
