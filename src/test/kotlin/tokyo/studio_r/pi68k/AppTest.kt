package tokyo.studio_r.pi68k

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.internal.view.menu.MenuItemImpl
import java.io.File
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowPopupMenu

/** Runs MainActivity as the phone would, and reads and works its screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val tmp = TemporaryFolder()
    val app: Context = RuntimeEnvironment.getApplication()
    val prefs get() = SharedPrefs(app.getSharedPreferences("settings", Context.MODE_PRIVATE))
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private val roots = mutableListOf<ViewRootForTest>()

    @Before fun phone() {
        ShadowChoreographer.setPaused(true)
        ShadowNative.resetState()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    @After fun unhook() {
        ViewRootForTest.onViewCreatedCallback = null
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        // Compose keeps its display frame clock across tests: the frame it waits for comes now.
        run()
    }

    fun roms() {
        File(app.filesDir, "iplrom.dat").writeBytes(ByteArray(131072))
        File(app.filesDir, "cgrom.dat").writeBytes(ByteArray(786432))
    }

    /** A folder of documents on the phone's storage, with files of the given sizes. */
    fun storage(name: String, vararg files: Pair<String, Int>, writable: Boolean = true): FolderProvider {
        val dir = tmp.newFolder(name)
        for ((path, size) in files) File(dir, path).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(size) { 1 })
        return FolderProvider.over(dir, writable)
    }
    fun FolderProvider.doc(path: String) = uri(File(folder, path))

    fun start(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        run()
        return activity
    }

    /** A new process: the core starts afresh and the app is created again. */
    fun restart(intent: Intent = Intent()): MainActivity {
        controller.pause().stop().destroy()
        ShadowNative.resetState()
        return start(intent)
    }

    /** Runs the clock; state changes are handed to Compose first, as compose ui-test does. */
    fun run(ms: Long = 200) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs the clock until [done], while background threads do their work. */
    fun await(done: () -> Boolean) {
        repeat(200) { if (done()) return; Thread.sleep(20); run(20) }
        error("timed out: ${texts()}")
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots.filter { it.view.isAttachedToWindow }.forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()
    fun texts() = nodes().flatMap { it.texts() }
    fun shows(text: String) = text in texts()

    /** Clicks the [nth] control that shows [text] (the last one: in an open menu). */
    fun click(text: String, nth: Int = 0) {
        val all = nodes().filter { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        check(all.isNotEmpty()) { "no '$text' in ${texts()}" }
        all[if (nth < 0) all.size + nth else nth].config[SemanticsActions.OnClick].action!!.invoke()
        run()
    }

    /** Flips the switch on the screen. */
    fun toggle() {
        nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        run()
    }

    /** Picks [label] from the dropdown that the control showing [current] opens. */
    fun choose(current: String, label: String, nth: Int = 0) { click(current, nth); click(label, -1) }

    fun menu(title: String) {
        activity.findViewById<View>(android.R.id.content).let { find<android.widget.ImageButton>(it).performClick() }
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == title }.let { (it as MenuItemImpl).invoke() }
        run()
    }

    inline fun <reified T : View> find(v: View = activity.window.decorView): T = views(v).filterIsInstance<T>().first()
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Answers the picker that the app started last. */
    fun pick(vararg uris: Uri) {
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult
        val data = Intent().setData(uris.firstOrNull())
        if (uris.size > 1 || started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
        run()
    }

    /** A single-finger touch event on [v]. */
    fun tap(v: View, action: Int, x: Float = 1f, y: Float = 1f) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    fun view(uri: Uri) = Intent(Intent.ACTION_VIEW, uri)

    /** A file manager hands the running app a document. */
    fun open(uri: Uri) { controller.newIntent(view(uri)); run() }

    companion object {
        // Every https connection goes to the update server of the test that runs one (updatePort),
        // so no test calls the real base URL.
        init {
            runCatching {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL) =
                            URL("http://127.0.0.1:${System.getProperty("updatePort") ?: "9"}${u.file}").openConnection()
                    }
                }
            }
        }
    }
}
