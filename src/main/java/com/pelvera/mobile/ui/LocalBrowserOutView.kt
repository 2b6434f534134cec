/*
 * Serves the latest slide to browsers on the local network through a minimal HTTP server built on
 * a raw ServerSocket. publishAndGetUrls renders the slide to JPEG, or renders a text slide when
 * there is no bitmap, and rebuilds the HTML page. It starts the server on first use or after the
 * socket closes, then returns the loopback URL and, when one is found, a LAN URL. A cached thread
 * pool runs the accept loop and passes each connection to handleRequest, which reads only the
 * request line and replies from currentHtml or currentSlideJpeg. Those two fields are the state
 * shared between the publishing coroutine and the server threads, and each publish replaces both.
 */
package com.pelvera.mobile.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * LocalBrowserOutView
 *
 * Web out-view lokal dengan ServerSocket embedded — tanpa dependensi eksternal,
 * supaya Chromecast/browser LAN bisa buka URL http://<ipLan>:<port>/.
 * Path /slide.jpg mengembalikan slide JPEG terakhir, path lain mengembalikan HTML.
 */
object LocalBrowserOutView {

    /**
     * One pool thread runs the accept loop and each accepted connection gets its own task, so a
     * slow client does not hold up accepting.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Null until the first publish; a socket that exists but is closed also makes the next publish
     * start a new server.
     */
    private var serverSocket: java.net.ServerSocket? = null
    /**
     * The OS assigns this port when the socket binds to port 0, and both returned URLs use it.
     */
    private var port: Int = 0

    /**
     * Served for every non-slide request until the first publish replaces it.
     */
    private var currentHtml: String = "<html><body><h2>XMANDE Out-View</h2></body></html>"

    /** Render slide + teks jadi HTML, aktifkan server (sekali), return URL lokal dan LAN. */
    suspend fun publishAndGetUrls(
        title: String,
        noteText: String,
        bitmap: Bitmap?,
    ): Pair<String, String?> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Tanpa bitmap, slide teks dirender sebagai pengganti untuk /slide.jpg
        val slideBmp = bitmap ?: renderTextSlideBitmap(title, noteText)
        // Always filled, so /slide.jpg has an image even for a text slide; with a bitmap these are
        // the bytes the page inlines.
        currentSlideJpeg = bitmapToJpegBytes(slideBmp)
        // Only a real bitmap is inlined as a base64 data URI; a text slide gets no image tag, so
        // the page shows the escaped note text instead.
        val imgTag = if (bitmap != null) {
            val b64 = android.util.Base64.encodeToString(
                currentSlideJpeg,
                android.util.Base64.NO_WRAP,
            )
            "<img src=\"data:image/jpeg;base64,$b64\" style=\"max-width:100%;max-height:82vh;border-radius:12px;\" />"
        } else {
            ""
        }
        // Title and note are escaped for ampersand and angle brackets before insertion, and
        // newlines in the note become HTML line-break tags so its line breaks still show.
        val safeTitle = escapeHtml(title)
        val escapedBody = escapeHtml(noteText).replace("\n", "<br/>")
        // The page's button opens a Presentation API session for the current URL when the browser
        // supports it, and shows an alert pointing to Chrome's Cast menu otherwise or on failure.
        currentHtml = """
            <!DOCTYPE html>
            <html>
            <head>
              <meta charset="utf-8" />
              <meta name="viewport" content="width=device-width, initial-scale=1" />
              <title>$safeTitle — XMANDE Out-View</title>
              <style>
                body { margin:0; background:#0B1120; color:#F8FAFC; font-family:system-ui,-apple-system,sans-serif; padding:24px; }
                .bar { display:flex; justify-content:space-between; align-items:center; border-bottom:1px solid #1E293B; padding-bottom:12px; margin-bottom:20px; }
                .btn { background:#2563EB; color:#fff; border:none; border-radius:999px; padding:8px 16px; font-weight:600; cursor:pointer; }
                .content { max-width:960px; margin:0 auto; line-height:1.6; font-size:17px; }
              </style>
            </head>
            <body>
              <div class="bar">
                <strong>$safeTitle</strong>
                <button class="btn" onclick="startCast()">Cast / Present</button>
              </div>
              <div class="content">
                $imgTag
                ${if (imgTag.isEmpty()) "<div>$escapedBody</div>" else ""}
              </div>
              <script>
                async function startCast() {
                  if ('PresentationRequest' in window) {
                    try {
                      const req = new PresentationRequest([window.location.href]);
                      await req.start();
                    } catch (e) {
                      alert('Gunakan menu Cast di Chrome untuk memilih Chromecast.');
                    }
                  } else {
                    alert('Gunakan menu Cast di Chrome untuk memilih Chromecast.');
                  }
                }
              </script>
            </body>
            </html>
        """.trimIndent()

        // Start server sekali
        if (serverSocket == null || serverSocket!!.isClosed) {
            // Binding to port 0 lets the OS pick a free port, so the port can differ each time the
            // server is restarted.
            val ss = java.net.ServerSocket(0)
            serverSocket = ss
            port = ss.localPort
            // The loop stops once the socket is closed, and accept errors are ignored so a single
            // failed connection does not end it.
            executor.execute {
                while (!ss.isClosed) {
                    try {
                        val client = ss.accept()
                        executor.execute { handleRequest(this, client) }
                    } catch (e: Throwable) {
                        // ignore
                    }
                }
            }
        }

        // The loopback URL only works on the device itself; lanUrl is null when no suitable IPv4
        // address is found.
        val localUrl = "http://127.0.0.1:$port/"
        val lanIp = findLanIpv4()
        val lanUrl = if (lanIp != null) "http://$lanIp:$port/" else null
        localUrl to lanUrl
    }

    private fun bitmapToJpegBytes(bitmap: Bitmap): ByteArray {
        val baos = java.io.ByteArrayOutputStream()
        // JPEG at quality 90, held entirely in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        return baos.toByteArray()
    }

    /**
     * One response per connection: only the first request line is read, the rest of the request is
     * ignored, and use closes the socket afterwards.
     */
    private fun handleRequest(scope: kotlinx.coroutines.CoroutineScope, sock: java.net.Socket) {
        try {
            sock.use { s ->
                val reader = java.io.BufferedReader(java.io.InputStreamReader(s.getInputStream()))
                val requestLine = reader.readLine() ?: ""
                // Matches a substring of the whole request line, so "GET /x/slide.jpg?t=1
                // HTTP/1.1" also gets the JPEG.
                val isSlide = requestLine.contains("/slide.jpg")
                val bodyBytes: ByteArray
                val contentType: String
                if (isSlide) {
                    // Kita simpan slide terakhir di memory (sementara) untuk Chromecast load
                    bodyBytes = currentSlideJpeg
                    contentType = "image/jpeg"
                } else {
                    // Encoded as UTF-8, so Content-Length counts bytes rather than characters; the
                    // em dash in the title counts as 3.
                    bodyBytes = currentHtml.toByteArray()
                    contentType = "text/html; charset=utf-8"
                }
                val header = buildString {
                    append("HTTP/1.1 200 OK\r\n")
                    append("Content-Type: $contentType\r\n")
                    append("Content-Length: ${bodyBytes.size}\r\n")
                    append("Access-Control-Allow-Origin: *\r\n")
                    // "Connection: close" matches closing the socket after a single response, and
                    // the blank line ends the headers.
                    append("Connection: close\r\n\r\n")
                }
                val out = s.getOutputStream()
                out.write(header.toByteArray())
                out.write(bodyBytes)
                out.flush()
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    /**
     * Latest slide JPEG; each publish replaces it and request threads read it.
     */
    private var currentSlideJpeg: ByteArray = ByteArray(0)

    /**
     * Draws onto a fixed 1920x1080 canvas with 96 px margins on both sides.
     */
    private fun renderTextSlideBitmap(title: String, text: String): Bitmap {
        val w = 1920
        val h = 1080
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(android.graphics.Color.parseColor("#0B1120"))

        val titlePaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textSize = 54f
            isFakeBoldText = true
        }
        // The title is cut to 60 characters and drawn as one line with no wrapping, with its
        // baseline at y=120.
        canvas.drawText(title.take(60), 96f, 120f, titlePaint)

        val linePaint = Paint().apply {
            color = android.graphics.Color.parseColor("#1E293B")
            strokeWidth = 3f
        }
        canvas.drawLine(96f, 155f, (w - 96).toFloat(), 155f, linePaint)

        val bodyPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#F8FAFC")
            textSize = 38f
        }
        // The body is capped at 2000 characters and wrapped to 1920 - 192 = 1728 px, the width
        // between the two 96 px margins.
        val cleanText = text.take(2000)
        val staticLayout = StaticLayout.Builder
            .obtain(cleanText, 0, cleanText.length, bodyPaint, w - 192)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(8f, 1.15f)
            .build()

        // The translate makes the layout draw from (96, 195), below the divider at y=155; save and
        // restore keep that offset from affecting later drawing.
        canvas.save()
        canvas.translate(96f, 195f)
        staticLayout.draw(canvas)
        canvas.restore()

        return bmp
    }

    /**
     * Returns the first IPv4 non-loopback address on an interface that is up and not loopback, in
     * enumeration order; any exception gives null.
     */
    private fun findLanIpv4(): String? {
        return try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces() ?: return null
            for (iface in interfaces) {
                if (!iface.isUp || iface.isLoopback) continue
                val addrs = iface.inetAddresses
                for (addr in addrs) {
                    if (addr is java.net.Inet4Address && !addr.isLoopbackAddress) {
                        return addr.hostAddress
                    }
                }
            }
            null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The ampersand is replaced first so the entities added for the angle brackets are not escaped
     * a second time.
     */
    private fun escapeHtml(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
}
