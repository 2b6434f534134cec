package com.pelvera.mobile

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelvera.mobile.data.XoneMobileModels

/**
 * The drawer's model menu: one item per XoneMobileModels entry, the chosen one checked. A choice
 * is kept in "selected_model", so it outlives a restart, and chat requests send it.
 */
@Composable
internal fun ColumnScope.ModelMenuItems(
    prefs: SharedPreferences,
    selectedModel: MutableState<String>,
    showModelMenu: MutableState<Boolean>,
) {
    XoneMobileModels.forEach { option ->
        DropdownMenuItem(
            text = { Text(option.label) },
            onClick = {
                selectedModel.value = option.id
                prefs.edit().putString("selected_model", option.id).apply()
                showModelMenu.value = false
            },
            trailingIcon = if (option.id == selectedModel.value) {
                { Icon(Icons.Rounded.Check, contentDescription = null) }
            } else {
                null
            },
        )
    }
}
