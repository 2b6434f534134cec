package com.pelvera.mobile

import android.content.Context
import android.net.Uri
import com.pelvera.mobile.ui.OPEN_FILE_MIME_TYPES
import com.pelvera.mobile.ui.OpenedOfficeFile
import com.pelvera.mobile.ui.readOfficeFileFromUri

// The Office tab's file picker opens files the way the chat's document attachments do, so both
// read a picked uri with the chat's reader and offer the same types.
fun readOpenedOfficeFile(context: Context, uri: Uri): OpenedOfficeFile = readOfficeFileFromUri(context, uri)

val SupportedOfficeMimeTypes: Array<String> = OPEN_FILE_MIME_TYPES
