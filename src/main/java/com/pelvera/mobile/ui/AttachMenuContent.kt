/*
 * Renders the camera, image and document entries of an attachment dropdown menu. Each click first
 * clears the shared showAttachMenu flag and then hands off to a launcher supplied by the caller.
 * The camera entry passes the context, both launchers and the pending photo file, Uri and error
 * states on to openCameraWithPermission. The image and document entries launch their pickers
 * directly with MIME filters.
 */
package com.pelvera.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
internal fun ColumnScope.AttachMenuContent(
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    imagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    docPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    showAttachMenu: MutableState<Boolean>,
    pendingPhotoFile: MutableState<File?>,
    pendingPhotoUri: MutableState<Uri?>,
    error: MutableState<String?>,
) {
    // The lambda is rebuilt only when the context or either launcher changes. The MutableState
    // holders are not keys, so it keeps the instances it captured when it was built.
    val onCameraClick = remember(context, takePictureLauncher, cameraPermLauncher) {{
        // The menu is hidden before launching, so it does not stay open behind the camera or
        // permission flow.
        showAttachMenu.value = false
        openCameraWithPermission(context, cameraPermLauncher, takePictureLauncher, pendingPhotoFile, pendingPhotoUri, error)
    }
    }
    DropdownMenuItem(
        text = { Text("Camera", style = MaterialTheme.typography.bodyMedium) },
        onClick = onCameraClick,
        leadingIcon = { Icon(Icons.Rounded.PhotoCamera, null, modifier = Modifier.size(18.dp)) },
    )
    // The lambda is keyed only on the picker, so it is rebuilt only when a different launcher is
    // passed.
    val onImageClick = remember(imagePicker) {{
        showAttachMenu.value = false
        imagePicker.launch("image/*")
    }
    }
    DropdownMenuItem(
        text = { Text("Image", style = MaterialTheme.typography.bodyMedium) },
        onClick = onImageClick,
        leadingIcon = { Icon(Icons.Rounded.Image, null, modifier = Modifier.size(18.dp)) },
    )
    val onDocClick = remember(docPicker) {{
        showAttachMenu.value = false
        // Only files matching one of these MIME types are offered: PDF, plain text, Markdown, CSV,
        // and Word, Excel and PowerPoint in both legacy and OOXML formats.
        docPicker.launch(
            arrayOf(
                "application/pdf", "text/plain", "text/markdown", "text/csv",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            )
        )
    }
    }
    DropdownMenuItem(
        text = { Text("Document", style = MaterialTheme.typography.bodyMedium) },
        onClick = onDocClick,
        leadingIcon = { Icon(Icons.Rounded.Description, null, modifier = Modifier.size(18.dp)) },
    )
}
