/*
 * Shows an opened Office file to an audience in two ways: a Compose screen on the phone and a
 * Presentation dialog on a second display. The composable keeps the screen awake only while its
 * page is current. It stacks the title, the file body from rememberOfficeFileContent, the note and
 * two buttons in a column, and the spare height goes to the file body or, when there is no file,
 * to the note. The dialog builds the same order from plain views in onCreate, using the title,
 * note and optional bitmap passed to its constructor.
 */
package com.pelvera.mobile.ui

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvera.mobile.R

/**
 * The full-screen presentation of an Office tab: the file (its first PDF page, image or text) and
 * the presenter's note, with buttons to stop presenting and to take it to a meeting.
 */
@Composable
fun PresentationOutView(
    tab: OpenedOfficeFile?,
    noteText: String,
    isCurrentPage: Boolean,
    onOpenMeeting: () -> Unit,
    onStopPresenting: () -> Unit,
) {
    val view = LocalView.current
    // The screen stays on while a presentation is in front; pages composed off-screen leave it be.
    DisposableEffect(view, isCurrentPage) {
        if (isCurrentPage) view.keepScreenOn = true
        onDispose { if (isCurrentPage) view.keepScreenOn = false }
    }
    val content = rememberOfficeFileContent(tab)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B1120))
            .padding(20.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = tab?.name ?: stringResource(R.string.office_whiteboard),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
            )
            if (tab != null) {
                // weight(1f) gives the body all the height left after the title, the note and the
                // button row. maxPdfPages = 1 keeps a PDF to its first page.
                OfficeFileBody(
                    file = tab,
                    content = content,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(8.dp),
                    maxPdfPages = 1,
                )
            }
            // A blank note, including one of only whitespace, takes no space at all.
            if (noteText.isNotBlank()) {
                Text(
                    text = noteText,
                    color = Color(0xFFF8FAFC),
                    fontSize = 20.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (tab == null) Modifier.weight(1f) else Modifier)
                        .verticalScroll(rememberScrollState()),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            ) {
                OutlinedButton(onClick = onOpenMeeting) {
                    Text(stringResource(R.string.office_present_comms), color = Color.White)
                }
                Button(onClick = onStopPresenting) {
                    Text(stringResource(R.string.office_stop_presenting))
                }
            }
        }
    }
}

/**
 * The slide shown on a presentation display (Miracast, HDMI): title, the slide image when there is
 * one, and the note. Plain views, since a Presentation is a dialog without a Compose owner.
 */
internal class OfficeSlidePresentation(
    outerContext: Context,
    display: Display,
    private val title: String,
    private val noteText: String,
    private val slide: Bitmap?,
) : Presentation(outerContext, display) {

    /**
     * Runs once when the dialog is created, so title, note and slide stay fixed for this instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 32 dp to pixels by hand; for example, a density of 2.625 gives 84 px on each
        // side.
        val pad = (32 * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The colour literals are Long in Kotlin because they exceed Int's range. toInt()
            // keeps the same 32 bits as the signed ARGB int the view expects.
            setBackgroundColor(0xFF0B1120.toInt())
            setPadding(pad, pad, pad, pad)
        }
        layout.addView(
            TextView(context).apply {
                text = title
                textSize = 32f
                setTextColor(0xFFFFFFFF.toInt())
            },
        )
        slide?.let { bitmap ->
            layout.addView(
                ImageView(context).apply {
                    setImageBitmap(bitmap)
                    adjustViewBounds = true
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
            )
        }
        layout.addView(
            TextView(context).apply {
                text = noteText
                textSize = 24f
                setTextColor(0xFFF8FAFC.toInt())
            },
        )
        setContentView(layout)
    }
}
