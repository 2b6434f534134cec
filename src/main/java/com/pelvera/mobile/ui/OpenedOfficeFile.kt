package com.pelvera.mobile.ui

import android.graphics.Bitmap
import android.net.Uri

/**
 * preview (a text file's text), bitmap and uri may each be null. isImage defaults to false.
 * base64Document holds a document's bytes (at most 1 MiB) for the AI; pdfBytes a PDF's bytes.
 */
data class OpenedOfficeFile(
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val preview: String? = null,
    val bitmap: Bitmap? = null,
    val isImage: Boolean = false,
    val uri: Uri? = null,
    val base64Document: String? = null,
    val pdfBytes: ByteArray? = null,
)
