package com.pelvera.mobile.ui

import android.graphics.Bitmap
import android.net.Uri

/**
 * textContent, bitmap and uri may each be null. isImage defaults to false.
 */
data class OpenedOfficeFile(
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val textContent: String?,
    val bitmap: Bitmap? = null,
    val isImage: Boolean = false,
    val uri: Uri? = null
)
