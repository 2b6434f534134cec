package com.pelvera.mobile.data

/**
 * Pairs of model id and display label, kept in listed order.
 */
val XoneMobileModels: List<LlmModelOption> = listOf(
    LlmModelOption("xone-pro-default", "XMANDE Default"),
    LlmModelOption("deepseek-chat", "DeepSeek Chat"),
    LlmModelOption("gemini-2.5-flash", "Gemini 2.5 Flash"),
    LlmModelOption("gemini-2.5-pro", "Gemini 2.5 Pro"),
    LlmModelOption("gpt-4.1", "GPT-4.1"),
    LlmModelOption("claude-sonnet-4-20250514", "Claude Sonnet")
)
