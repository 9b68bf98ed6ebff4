/*
 * The start: plays the phone under Robolectric, the only Android host here. It creates
 * MainActivity with the real classes, optionally handing it a disk image or .m3u from a folder
 * of this machine via ACTION_VIEW (-Dpi68k.open=FILE; an .m3u's folder is taken as a games
 * folder) or the "selftest" extra (-Dpi68k.selftest=1), after importing the system ROMs found in
 * -Dpi68k.roms=DIR. It runs the app on Robolectric's clock for a few seconds and prints what the
 * screen shows. In selftest mode the exit status is SelfTest's.
 */
package tokyo.studio_r.pi68k

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Phone::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class Phone {
    private fun option(name: String) = System.getProperty("pi68k.$name").orEmpty().ifEmpty { null }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Display frames come with the clock, as on a phone, not as soon as one is asked for.
        ShadowChoreographer.setPaused(true)
        val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        option("roms")?.let { dir ->
            File(dir).listFiles()?.forEach { f -> Native.importSystemRom(app.filesDir.path, f.path)?.let { println("ROM $it <- ${f.name}") } }
        }
        // The phone checked for updates just now, so the start calls no update server.
        settings.putString("updateCheckedAt", "${System.currentTimeMillis() / 1000}")
        val intent = Intent(app, MainActivity::class.java)
        option("open")?.let {
            val file = File(it).absoluteFile
            val storage = FolderProvider.over(file.parentFile)
            intent.setAction(Intent.ACTION_VIEW).setData(storage.uri(file))
            if (Native.isM3u(file.name)) settings.putString("gamesFolders", storage.tree(file.parentFile).toString())
        }
        settings.commit()
        val selftest = option("selftest") != null
        if (selftest) intent.putExtra("selftest", "1")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // SelfTest ends the process itself; it needs 600 frames, about 11 s of the clock.
        repeat(if (selftest) 300 else 50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        if (selftest) {
            println("selftest did not run" + if (activity.isFinishing) ": a system ROM is missing" else "")
            exitProcess(1)
        }
        println("Screen ${activity.window.decorView.width}x${activity.window.decorView.height}:")
        show(activity.window.decorView, "  ")
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
    }

    private fun show(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is EmulatorView -> println("${indent}picture ${v.picture.w}x${v.picture.h} at ${v.picture.x},${v.picture.y}, " +
                "aspect ${v.aspect}, ${Native.stats()[3]} frames")
            is ViewRootForTest -> {
                fun walk(n: SemanticsNode) {
                    n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("$indent${it.text}") }
                    n.children.forEach(::walk)
                }
                walk(v.semanticsOwner.rootSemanticsNode)
            }
            is TextView -> println("$indent${v.text}")
            is PadView -> println("${indent}on-screen pad")
            is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i), indent)
        }
    }
}
