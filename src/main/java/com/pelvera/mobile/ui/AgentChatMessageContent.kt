/*
 * Renders one assistant message as a composable lambda. The class captures the message, its index,
 * the shared message list, the streaming flag and a clipboard, and reads all of them only when
 * invoked. Because the list and the flag are snapshot state, reading them inside invoke recomposes
 * this body when streaming stops or a new message is appended. Two checks on the same inputs
 * decide what shows: one picks placeholder or markdown, the other decides whether the copy row
 * appears.
 */
package com.pelvera.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.pelvera.mobile.data.ChatMessageItem

// Assistant message body: a placeholder while the last message is still streaming,
// otherwise markdown, plus a copy button once the message is complete.
internal class AgentChatMessageContent(
    private val item: ChatMessageItem,
    private val idx: Int,
    private val messages: SnapshotStateList<ChatMessageItem>,
    private val streamingState: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both branches and the optional button row share this padded column, so the placeholder
        // and the final text sit at the same inset.
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            // All three conditions must hold. With 3 messages, lastIndex is 2, so only idx 2 can
            // show the placeholder. An empty earlier message, or an empty last one after streaming
            // ends, falls to MarkdownText with an empty string.
            if (item.content.isEmpty() && streamingState.value && idx == messages.lastIndex) {
                Text(
                    "Thinking…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                MarkdownText(item.content, color = MaterialTheme.colorScheme.onSurface)
            }
            // isNotBlank also hides the button for whitespace-only content. The live tail is
            // excluded even once it has text, so its button appears only after streaming turns off
            // or another message follows it.
            if (item.content.isNotBlank() && !(streamingState.value && idx == messages.lastIndex)) {
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Copies the raw content string, markdown syntax included, rather than the
                    // rendered text.
                    IconButton(
                        onClick = { clipboard.setText(AnnotatedString(item.content)) },
                        modifier = Modifier.size(24.dp),
                        content = { Icon(Icons.Filled.ContentCopy, contentDescription = null) },
                    )
                }
            }
        }
    }
}
