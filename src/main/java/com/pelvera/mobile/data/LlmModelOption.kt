package com.pelvera.mobile.data

/**
 * One entry of XoneMobileModels: id is what chat requests send and what "selected_model" keeps;
 * label is what the model menu shows.
 */
data class LlmModelOption(
    val id: String,
    val label: String,
)
