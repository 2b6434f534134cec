/*
 * Draws a message's raw content as plain text, not markdown, in the onPrimary color with the same
 * 14 by 10 dp padding as the assistant body.
 */
package com.pelvera.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelvera.mobile.data.ChatMessageItem

internal class MessageText(private val msg: ChatMessageItem) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Empty content still produces an empty padded Text, with no placeholder and no copy
        // button.
        Text(
            text = msg.content,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
