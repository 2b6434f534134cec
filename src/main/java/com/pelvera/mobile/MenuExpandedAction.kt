package com.pelvera.mobile

import androidx.compose.runtime.MutableState

/**
 * Usable anywhere a () -> Unit is expected; it only opens the menu, never closes it.
 */
internal class MenuExpandedAction(private val menuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = true
    }
}
