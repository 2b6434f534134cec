// Stand-in for Android's PdfRenderer, whose native renderer does not exist under Robolectric: a
// Robolectric shadow of android.graphics.pdf.PdfRenderer and PdfRenderer.Page, with only the members
// the Office tab calls, handing the work on to Apache PDFBox. A page is rendered by PDFBox and its
// pixels are copied into the app's Bitmap. A file PDFBox cannot read fails to open, as on a phone.
// Registered with @Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class]).
package com.pelvera.stubs.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.nio.channels.Channels

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    private lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The whole file from its start; the descriptor stays the caller's to close.
        val channel = FileInputStream(input.fileDescriptor).channel.position(0)
        document = Loader.loadPDF(Channels.newInputStream(channel).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    @Implementation
    protected fun close() {
        document.close()
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var document: PDDocument
        private var index = 0

        // PdfRenderer gives a page's size in points, as it lies on the screen (rotation applied).
        private val size: Pair<Int, Int>
            get() {
                val page = document.getPage(index)
                val box = page.cropBox
                val w = box.width.toInt()
                val h = box.height.toInt()
                return if (page.rotation % 180 == 0) w to h else h to w
            }

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = Shadow.extract<ShadowPdfRenderer>(renderer).document
            this.index = index
        }

        @Implementation
        protected fun getWidth(): Int = size.first

        @Implementation
        protected fun getHeight(): Int = size.second

        /** Draws the whole page scaled to the bitmap's width, the way the Office tab asks (no clip, no transform). */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            val image = PDFRenderer(document).renderImage(index, destination.width / size.first.toFloat())
            val w = minOf(image.width, destination.width)
            val h = minOf(image.height, destination.height)
            val pixels = image.getRGB(0, 0, w, h, null, 0, w)
            destination.setPixels(pixels, 0, w, 0, 0, w, h)
        }

        @Implementation
        protected fun close() {}
    }
}
