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
    private val first: String,
    private val second: String,
    private val third: String,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val action0: () -> Unit,
    private val action1: () -> Unit,
    private val action2: (Any?) -> Unit,
    private val action3: () -> Unit,
    private val action4: (Any?) -> Unit,
    private val action5: (Any?) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Any> {
    /**
     * Arguments are passed by position, so their order must match agentChatScreenContent's
     * parameters. The composer and int given at each call go last. Reordering the three strings,
     * two booleans or Any? actions would swap them silently.
     */
    override fun invoke(p1: Composer, p2: Int): Any =
        agentChatScreenContent(
            client, session, status, thread, first, second, third, flag1, flag2,
            action0, action1, action2, action3, action4, action5, changed, changed1, changed2,
            p1, p2,
        )
}
