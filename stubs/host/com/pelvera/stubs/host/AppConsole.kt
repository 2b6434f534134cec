// The host's stand-in part: the phone around the app, for the start command. It runs the real
// MainActivity under Robolectric against the server named by -Dxone.server.url and lets a person
// use it from a terminal: one command a line on standard input until it ends; after each command
// it prints what the screen shows (the semantics of every window, dialogs and menus included) and
// what the app did outside itself (activities started, speech, clipboard, toasts, permissions).
// Surefire runs only com/pelvera/mobile/**/*Test classes, so `mvn test` never runs it.
package com.pelvera.stubs.host

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Picture
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.view.Display
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.text.AnnotatedString
import com.pelvera.mobile.MainActivity
import com.pelvera.stubs.cast.StandInChromecast
import com.pelvera.stubs.pdf.ShadowPdfRenderer
import com.pelvera.stubs.telegram.TelegramStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.time.Duration
import java.util.IdentityHashMap

private const val HELP = """Commands:
  click TEXT [#n]        click the item showing TEXT (or with that description; an unnamed [?] item
                         by its role, e.g. click Tab #2); #n picks the n-th match
  type LABEL = TEXT      set the field with that label or placeholder to TEXT (type "" = TEXT: a field
                         shown as field "")
  back                   the phone's back key
  answer TEXT|PATH...    answer the last activity started for a result: recognized speech TEXT, local
                         file(s) for a document or image picker, an image file for the camera
  answer cancel          cancel it
  grant | deny           answer the pending permission request
  follow [USER PHONE]    open the last link as the phone would (a Telegram login as USER, PHONE;
                         an http page on this machine is fetched)
  display                connect a presentation display (as Miracast would)
  wait [SECONDS]         let time pass while background work finishes (default 3)
  screenshot FILE.png    save the screen as a PNG
Standard input ending ends the app."""

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp", shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppConsole {
    private val app get() = RuntimeEnvironment.getApplication()

    // The phone's storage across starts: with -Dxone.host.prefs=FILE the app's saved session is
    // read from FILE before the app starts and written back after each command.
    private val prefsFile = System.getProperty("xone.host.prefs")?.let(::File)
    private val appPrefsFile get() = File(app.dataDir, "shared_prefs/xone_mobile_auth.xml")

    @get:Rule(order = 0)
    val storage = object : ExternalResource() {
        override fun before() {
            prefsFile?.takeIf { it.exists() }?.copyTo(appPrefsFile, overwrite = true)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val serverUrl = System.getProperty("xone.server.url").orEmpty()

    // The app's own activities it started (CallActivity), on top of MainActivity.
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val news = mutableListOf<String>()
    private var lastStarted: Intent? = null
    // The activity started for a result and the permission dialog, each with the activity that
    // waits for its answer, until answered.
    private var forResult: Pair<Activity, Intent>? = null
    private var permissionAsked: Pair<Activity, Intent>? = null
    private var toastsSeen = 0
    private var clipSeen: String? = null
    private val speechSeen = IdentityHashMap<TextToSpeech, Int>()
    // What the stand-in Chromecast fetched last, and whether that is yet to be printed.
    private var castSeen: ByteArray? = null
    private var castShows = ""
    private var castUnreported = false

    private val now get() = System.currentTimeMillis()
    private val top: Activity get() = stack.lastOrNull()?.get() ?: compose.activity

    @Test
    fun run() {
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        val main = compose.activity
        println("App on ${serverUrl.ifBlank { "(no -Dxone.server.url: the built-in server URL)" }}\n$HELP")
        settle(3000)
        report()
        val echo = System.console() == null
        val input = System.`in`.bufferedReader()
        while (!main.isFinishing) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (echo) println(line)
            if (line.isEmpty()) continue
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            var waitMs = 3000L
            runCatching {
                when (verb) {
                    "click" -> click(rest.removeSurrounding("\""))
                    "type" -> type(rest.substringBefore('=').trim().removeSurrounding("\""), rest.substringAfter('=', "").trim())
                    "back" -> back()
                    "answer" -> answer(rest)
                    "grant" -> permission(true)
                    "deny" -> permission(false)
                    "follow" -> follow(rest.split(' ').filter { it.isNotBlank() })
                    "display" -> {
                        // A wifi display (Miracast); Robolectric gives such displays FLAG_PRESENTATION.
                        val id = ShadowDisplayManager.addDisplay("w960dp-h540dp-land", Display.TYPE_WIFI)
                        shadowOf(app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)).setName("Wireless display")
                        println("Presentation display $id connected.")
                    }
                    "wait" -> waitMs = ((rest.toDoubleOrNull() ?: 3.0) * 1000).toLong()
                    "screenshot" -> screenshot(File(rest.ifBlank { "screen.png" }))
                    else -> println(HELP)
                }
            }.onFailure { println("! ${it.javaClass.simpleName}: ${it.message}") }
            runCatching { settle(waitMs, stopWhenQuiet = verb != "wait") }
                .onFailure { println("! The app failed: $it"); it.printStackTrace(System.out) }
            if (!main.isFinishing) report()
            prefsFile?.let { if (appPrefsFile.exists()) appPrefsFile.copyTo(it, overwrite = true) else it.delete() }
        }
        println("The app is closed.")
    }

    // --- time ---

    /** Lets time pass in step with the wall clock: the main looper, Compose's clock and network replies. */
    private fun settle(maxMs: Long, stopWhenQuiet: Boolean = true) {
        val end = now + maxMs
        var last = ""
        var quietSince = now
        while (now < end) {
            Thread.sleep(50)
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawWindows()
            collectStarted()
            if (!stopWhenQuiet) continue
            val shown = screenText() + castText()
            if (shown != last) {
                last = shown
                quietSince = now
            } else if (now - quietSince >= 700) {
                break
            }
        }
    }

    /**
     * Draws each window that waits for it, as the phone's display does every frame; Compose lays out
     * what changed in a window while drawing it. Robolectric draws no window itself, and the test
     * rule's waitForIdle (which settle used to call) lays out instead by asking the window's view
     * for a new layout. A dialog's window (wrap-content, on a screen wider than Android's preferred
     * dialog width) is then measured at two widths, and a text field in it asks for yet another
     * layout pass each time, so waitForIdle never got idle until its 60-second timeout.
     */
    private fun drawWindows() {
        windows().filter { it.isDirty && it.width > 0 && it.height > 0 }.forEach { w ->
            Picture().apply { w.draw(beginRecording(w.width, w.height)); endRecording() }
        }
    }

    // --- what the screen shows ---

    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews
        .filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }

    private fun displayOf(v: View) = v.display?.displayId ?: Display.DEFAULT_DISPLAY

    private fun windowType(v: View) = (v.layoutParams as? WindowManager.LayoutParams)?.type ?: 0

    /** The phone's screen: the top activity's window and the dialogs and menus opened above it. */
    private fun screenWindows(): List<View> {
        val onPhone = windows().filter { displayOf(it) == Display.DEFAULT_DISPLAY }
        val base = onPhone.indexOfLast { windowType(it) == WindowManager.LayoutParams.TYPE_BASE_APPLICATION }
        return if (base < 0) onPhone else onPhone.drop(base)
    }

    private fun screenText(): String = buildString {
        screenWindows().forEachIndexed { i, w ->
            val t = windowType(w)
            val kind = when {
                i == 0 -> "screen (${top.javaClass.simpleName})"
                t in WindowManager.LayoutParams.FIRST_SUB_WINDOW..WindowManager.LayoutParams.LAST_SUB_WINDOW -> "menu"
                else -> "dialog"
            }
            append("== $kind ==\n")
            describeView(w, this)
        }
        windows().filter { displayOf(it) != Display.DEFAULT_DISPLAY }.forEach { w ->
            append("== presentation display ${displayOf(w)} ==\n")
            describeView(w, this)
        }
    }

    private fun describeView(v: View, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        when {
            v is ViewRootForTest -> nodesOf(v).forEach { out.append(line(it)) }
            v is TextView && v.text.isNotBlank() -> out.append("  ${v.text}\n")
            v is ViewGroup -> for (i in 0 until v.childCount) describeView(v.getChildAt(i), out)
        }
    }

    /**
     * The nodes of one Compose root that lie on the screen, in tree order with each node's children
     * read top to bottom, then left to right (a top bar before the content, a drawer as one block).
     */
    private fun nodesOf(root: ViewRootForTest): List<SemanticsNode> {
        val found = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            val b = n.boundsInRoot
            // Zero-sized, clipped away or outside the window (a closed drawer): not shown.
            if (b.width <= 0f || b.height <= 0f || b.right <= 0f || b.bottom <= 0f ||
                b.left >= root.view.width || b.top >= root.view.height
            ) return
            found += n
            n.children.sortedWith(compareBy({ it.boundsInRoot.top.toInt() / 8 }, { it.boundsInRoot.left }))
                .forEach { walk(it) }
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        return found
    }

    private fun label(node: SemanticsNode): String {
        val c = node.config
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()
        val desc = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ").orEmpty()
        return listOf(text, desc).filter { it.isNotBlank() }.distinct().joinToString(" / ")
    }

    private fun line(node: SemanticsNode): String {
        val c = node.config
        val name = label(node)
        val marks = listOfNotNull(
            c.getOrNull(SemanticsProperties.Role)?.toString(),
            when (c.getOrNull(SemanticsProperties.ToggleableState)) {
                ToggleableState.On -> "on"
                ToggleableState.Off -> "off"
                else -> null
            },
            if (c.getOrNull(SemanticsProperties.Selected) == true) "selected" else null,
            if (c.contains(SemanticsProperties.Disabled)) "disabled" else null,
            c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let {
                val span = it.range.endInclusive - it.range.start
                if (span > 0f) "progress ${((it.current - it.range.start) * 100 / span).toInt()}%" else "busy"
            },
        ).joinToString(", ").let { if (it.isEmpty()) "" else " ($it)" }
        return when {
            c.contains(SemanticsProperties.EditableText) ->
                "  field \"$name\" = \"${c[SemanticsProperties.EditableText].text}\"$marks\n"
            c.contains(SemanticsActions.OnClick) -> "  [${name.ifEmpty { "?" }}]$marks\n"
            name.isNotBlank() || marks.isNotEmpty() -> "  $name$marks\n"
            else -> ""
        }
    }

    private fun report() {
        print(screenText())
        news.forEach { println(it) }
        news.clear()
        reportSpeech()
        castText()
        if (castUnreported) println(castShows)
        castUnreported = false
        ShadowToast.shownToastCount().let { n ->
            if (n > toastsSeen) println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            toastsSeen = n
        }
        app.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.toString()
            .let { clip ->
                if (clip != null && clip != clipSeen) println("Clipboard: $clip")
                clipSeen = clip
            }
        permissionAsked?.let { (_, asked) ->
            val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
            println("Permission asked: ${names.joinToString()} (grant / deny)")
        }
        forResult?.let { println("Waiting for a result: ${it.second.action} (answer ... / answer cancel)") }
    }

    private fun reportSpeech() {
        for ((engine, seen) in speechSeen.entries.toList()) {
            val spoken = shadowOf(engine).spokenTextList
            spoken.drop(seen).forEach { println("Spoken: $it") }
            speechSeen[engine] = spoken.size
        }
    }

    /**
     * What the stand-in Chromecast shows, described once each time it fetches something or stops:
     * the slide image it fetched, and the text of the out-view page the slide was published with
     * (its title and note), read as follow reads a page.
     */
    private fun castText(): String {
        val media = StandInChromecast.shownMedia
        if (media === castSeen) return castShows
        castSeen = media
        castUnreported = true
        castShows = if (media == null) {
            "Chromecast (${StandInChromecast.FRIENDLY_NAME}): shows nothing"
        } else {
            val url = URL(StandInChromecast.loadedUrl)
            val slide = BitmapFactory.decodeByteArray(media, 0, media.size)
            val page = runCatching { pageText(URL("http", "127.0.0.1", url.port, "/").toString()).second }.getOrDefault(emptyList())
            "Chromecast (${StandInChromecast.FRIENDLY_NAME}) shows $url: " +
                (slide?.let { "image ${it.width}x${it.height}" } ?: "${media.size} bytes") + ", the slide of the page" +
                page.joinToString("") { "\n  | $it" }
        }
        return castShows
    }

    // --- what the app did outside itself ---

    private fun collectStarted() {
        // Each engine the app makes is remembered, so what any of them speaks gets printed; and,
        // as the phone's speech engine would, it reports itself ready.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !in speechSeen }?.let { engine ->
            speechSeen[engine] = 0
            shadowOf(engine).onInitListener?.onInit(TextToSpeech.SUCCESS)
        }
        val shadowApp = shadowOf(app)
        // Robolectric hands them back newest first.
        val started = generateSequence { shadowApp.nextStartedActivityForResult }.toList().reversed()
        shadowApp.clearNextStartedActivities()
        for (s in started) {
            val i = s.intent
            // The permission dialog is reported on its own (grant / deny).
            if (i.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                permissionAsked = top to i
                continue
            }
            val extras = i.extras?.let { b ->
                b.keySet().sorted().joinToString { key ->
                    @Suppress("DEPRECATION")
                    val v = b.get(key)
                    "$key=${if (v is Array<*>) v.contentToString() else v}"
                }
            }
            news += "Activity started: " + listOfNotNull(
                i.action,
                i.data?.let { "data=$it" },
                i.type?.let { "type=$it" },
                i.component?.let { "component=${it.shortClassName}" },
                i.`package`?.let { "package=$it" },
                extras?.let { "extras={$it}" },
                if (s.requestCode >= 0) "for result" else null,
            ).joinToString(" ")
            lastStarted = i
            if (s.requestCode >= 0) forResult = top to i
            val component = i.component
            if (component != null && component.packageName == app.packageName && component.className != MainActivity::class.java.name) {
                // The app's own screen opens on top, as on a phone.
                @Suppress("UNCHECKED_CAST")
                val cls = app.classLoader.loadClass(component.className) as Class<Activity>
                stack += Robolectric.buildActivity(cls, i).setup()
            }
        }
        stack.removeAll { c ->
            c.get().isFinishing.also { if (it) c.pause().stop().destroy() }
        }
    }

    // --- commands ---

    /** The nodes on the phone's screen, window by window, the newest window (a dialog or menu) first. */
    private fun windowsNewestFirst(): List<List<SemanticsNode>> {
        fun roots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        return screenWindows().reversed().map { w -> roots(w).flatMap { nodesOf(it) } }
    }

    /** What click and type match on: the text and description, else (for an unnamed item) its role. */
    private fun matchName(n: SemanticsNode) = label(n).ifEmpty { n.config.getOrNull(SemanticsProperties.Role)?.toString().orEmpty() }

    private fun click(arg: String) {
        val index = Regex("\\s+#(\\d+)$").find(arg)?.groupValues?.get(1)?.toInt()
        val text = arg.replace(Regex("\\s+#\\d+$"), "")
        require(text.isNotBlank()) { "click TEXT" }
        fun clickable(n: SemanticsNode): SemanticsNode? =
            generateSequence(n) { it.parent }.firstOrNull { it.config.contains(SemanticsActions.OnClick) }
        // Only the newest window takes the touch: an open menu or dialog covers what is below it.
        val windows = windowsNewestFirst()
        val nodes = windows.first()
        val exact = nodes.filter { n -> matchName(n).split(" / ").any { it.equals(text, ignoreCase = true) } }
        val matches = exact.ifEmpty { nodes.filter { matchName(it).contains(text, ignoreCase = true) } }
            .mapNotNull { clickable(it) }.distinct()
        if (matches.isEmpty()) {
            error(if (windows.size > 1) "the open menu or dialog shows no \"$text\" (back closes it)" else "nothing clickable shows \"$text\"")
        }
        val target = matches.getOrNull((index ?: 1) - 1) ?: error("only ${matches.size} matches")
        if (matches.size > 1 && index == null) println("(${matches.size} matches; clicked the first, use #n for another)")
        // A touch does nothing on a disabled item.
        if (target.config.contains(SemanticsProperties.Disabled)) error("\"$text\" is disabled; not clicked")
        println("Clicked ${line(target).trim()}")
        target.config[SemanticsActions.OnClick].action?.invoke()
    }

    private fun type(fieldLabel: String, value: String) {
        val fields = windowsNewestFirst().first().filter { it.config.contains(SemanticsActions.SetText) }
        val field = fields.firstOrNull { label(it).equals(fieldLabel, ignoreCase = true) }
            ?: fields.firstOrNull { label(it).contains(fieldLabel, ignoreCase = true) }
            ?: error("no field labelled \"$fieldLabel\" (fields: ${fields.joinToString { "\"${label(it)}\"" }})")
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
    }

    /** The back key goes to the newest window: a menu or dialog, else the top activity. */
    private fun back() {
        val window = screenWindows().last()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            window.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        }
    }

    private fun answer(arg: String) {
        val (activity, asked) = forResult ?: error("no activity is waiting for a result")
        forResult = null
        if (arg == "cancel") {
            shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null)
            return
        }
        val data: Intent? = when (asked.action) {
            RecognizerIntent.ACTION_RECOGNIZE_SPEECH ->
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(arg))
            MediaStore.ACTION_IMAGE_CAPTURE -> {
                // The camera writes its photo where the app asked.
                @Suppress("DEPRECATION")
                val out = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) ?: error("no EXTRA_OUTPUT")
                val photo = File(arg).also { require(it.isFile) { "no file $arg" } }
                app.contentResolver.openOutputStream(out)!!.use { photo.inputStream().copyTo(it) }
                null
            }
            else -> {
                // The pickers: each file is served by PickedFiles, as a document provider would.
                val uris = arg.split(' ').filter { it.isNotBlank() }.map { path ->
                    File(path).absoluteFile.also { require(it.isFile) { "no file $path" } }.let(PickedFiles::uriOf)
                }
                require(uris.isNotEmpty()) { "answer PATH" }
                Intent().setData(uris.first()).apply {
                    if (uris.size > 1) {
                        clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
                    }
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        }
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data)
    }

    private fun permission(grant: Boolean) {
        val (activity, asked) = permissionAsked ?: error("no permission is being asked")
        permissionAsked = null
        val perms = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        if (grant) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Answered as the system's permission dialog answers, so the activity takes new requests.
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { result })
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer)
    }

    private fun follow(args: List<String>) {
        val link = lastStarted?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.toString()
            ?: error("the app opened no link")
        val telegram = TelegramStandIn(serverUrl)
        when {
            telegram.handles(link) -> {
                require(args.size == 2) { "follow USER PHONE (the Telegram user who presses Start)" }
                println("Telegram, as ${args[0]}: ${telegram.follow(link, args[0], args[1])}")
            }
            Uri.parse(link).host in setOf("127.0.0.1", "localhost") -> {
                val (status, lines) = pageText(link)
                println("GET $link -> $status")
                lines.forEach { println("  | $it") }
            }
            else -> error("$link is not on this machine; not opened")
        }
    }

    /** Fetches a page on this machine: its status line and its first lines of text. */
    private fun pageText(link: String): Pair<String, List<String>> {
        val conn = URL(link).openConnection() as HttpURLConnection
        val status = "${conn.responseCode} ${conn.contentType}"
        val body = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        // A page is shown as a browser would show its text: without styles, scripts and tags.
        val text = if (conn.contentType.orEmpty().contains("html")) {
            body.replace(Regex("(?is)<(style|script)[^>]*>.*?</\\1>"), "").replace(Regex("<[^>]+>"), "\n")
                .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        } else {
            body
        }
        return status to text.lines().map { it.trim() }.filter { it.isNotEmpty() }.take(15).map { it.take(160) }
    }

    private fun screenshot(file: File) {
        val windows = screenWindows()
        val base = windows.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val origin = IntArray(2).also { base.getLocationOnScreen(it) }
        for (w in windows) {
            val at = IntArray(2).also { w.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate((at[0] - origin[0]).toFloat(), (at[1] - origin[1]).toFloat())
            w.draw(canvas)
            canvas.restore()
        }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    companion object {
        /**
         * Started by the README's exec:java command. Reading picked files and camera photos through
         * content: uris needs the JVM flag --add-opens java.base/java.io=ALL-UNNAMED (MAVEN_OPTS).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            // The same setting as the tests' surefire run: instrument android-all here.
            if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
                System.setProperty("robolectric.usePreinstrumentedJars", "false")
            }
            val result = JUnitCore().run(AppConsole::class.java)
            result.failures.forEach { println("The host failed: ${it.trace}") }
            System.out.flush()
            Runtime.getRuntime().halt(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** Serves the local files answered to a picker, as a phone's document provider would. */
class PickedFiles : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.pelvera.stubs.host.files"
        fun uriOf(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.path).build()
    }

    private fun fileOf(uri: Uri) = File(uri.path!!)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = fileOf(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { c -> when (c) { OpenableColumns.DISPLAY_NAME -> file.name; OpenableColumns.SIZE -> file.length(); else -> null } })
        }
    }

    override fun getType(uri: Uri): String =
        URLConnection.guessContentTypeFromName(fileOf(uri).name) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
