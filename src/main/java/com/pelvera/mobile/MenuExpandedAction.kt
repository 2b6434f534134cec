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

/**
 * The counterpart of MenuExpandedAction for a menu's dismiss request; it only closes the menu.
 */
internal class DismissMenuAction(private val menuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}
