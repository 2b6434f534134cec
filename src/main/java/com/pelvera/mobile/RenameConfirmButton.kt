/*
 * Saves a rename: the trimmed draft becomes the title of the thread with the target's id in the
 * shared list, and also in the current-thread state when that thread is the current one. The
 * button is disabled while the trimmed draft is blank.
 */
package com.pelvera.mobile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource

import com.pelvera.mobile.ui.ChatThread

@Composable
fun RenameConfirmButton(
    target: ChatThread,
    renameDraft: MutableState<String>,
    threads: SnapshotStateList<ChatThread>,
    currentThread: MutableState<ChatThread>,
    renamingThread: MutableState<ChatThread?>,
) {
    val enabled = renameDraft.value.trim().isNotEmpty()
    // Keyed only on target, yet the draft is read inside the lambda at click time, so edits made
    // after this is remembered still get saved.
    val onClick = remember(target) {
        {
            val clean = renameDraft.value.trim()
            // Matches by id, because the stored copy may differ from target in other fields.
            val idx = threads.indexOfFirst { it.id == target.id }
            if (idx >= 0) {
                val updated = threads[idx].copy(title = clean)
                threads[idx] = updated
                if (currentThread.value.id == target.id) currentThread.value = updated
            }
            // Runs even when no thread matches, so the rename state is always closed.
            renamingThread.value = null
        }
    }
    TextButton(
        onClick = onClick,
        enabled = enabled,
    ) { RenameButtonLabel() }
}

@Composable
fun RenameButtonLabel() {
    Text(stringResource(R.string.save))
}
