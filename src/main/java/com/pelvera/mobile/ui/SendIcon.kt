/*
 * Shows a small progress spinner while streaming is true and an upward-arrow send icon otherwise.
 * Because streaming.value is read during composition, the content switches automatically whenever
 * the flag changes. The spinner is 16dp with a 2dp stroke, and the arrow is 18dp.
 */
package com.pelvera.mobile.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SendIcon(streaming: MutableState<Boolean>) {
    if (streaming.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        // No tint is given, so the icon uses the current LocalContentColor.
        Icon(
            Icons.Rounded.ArrowUpward,
            contentDescription = "Send",
            modifier = Modifier.size(18.dp),
        )
    }
}
