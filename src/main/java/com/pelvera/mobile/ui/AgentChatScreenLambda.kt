/*
 * Captures every argument of agentChatScreenContent, plus three ints named changed, changed1 and
 * changed2, in fields fixed at construction. Each invocation forwards them unchanged, together
 * with the Composer and int it receives, and returns whatever that function returns. Repeated
 * calls therefore reuse the same captured values and can only differ through the composer.
 */
package com.pelvera.mobile.ui

import androidx.compose.runtime.Composer
import com.pelvera.mobile.data.AiGatewayStatus
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient

// Recomposition callback: re-runs the chat screen content with the captured arguments.
internal class AgentChatScreenLambda(
    private val client: XoneApiClient,
    private val session: AuthSession,
    private val status: AiGatewayStatus,
    private val thread: ChatThread,
    private val activeFileContext: String,
    private val selectedModel: String,
    private val prefillPrompt: String,
    private val compactBarOnly: Boolean,
    private val allowCenteredEmptyState: Boolean,
    private val onInputFocused: () -> Unit,
    private val onPrefillConsumed: () -> Unit,
    private val onThreadUpdated: (Any?) -> Unit,
    private val onRefreshStatus: () -> Unit,
    private val onOpenAppIn: (Any?) -> Unit,
    private val onOpenFile: (Any?) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Any> {
    /**
     * The received int goes in as the final argument, right after composer; the three captured
     * ints precede them in the same order as the fields.
     */
    override fun invoke(composer: Composer, force: Int): Any =
        agentChatScreenContent(
            client, session, status, thread, activeFileContext, selectedModel, prefillPrompt,
            compactBarOnly, allowCenteredEmptyState, onInputFocused, onPrefillConsumed,
            onThreadUpdated, onRefreshStatus, onOpenAppIn, onOpenFile, changed, changed1, changed2,
            composer, force,
        )
}
