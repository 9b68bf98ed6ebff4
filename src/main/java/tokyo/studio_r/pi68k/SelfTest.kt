package tokyo.studio_r.pi68k

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Self-test: start the emulation, wait for 600 frames, check that the screen got lit and no
 * underruns occurred, then exit with the result.
 */
object SelfTest {
    fun run(activity: Activity) {
        Native.start()
        // Holds 480000 pixels; header[0] * header[1] must stay within it.
        val px = ShortArray(480000)
        var lit = 0
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                Native.takeFrame(px)?.let { header ->
                    // A screen with anything on it has pixels different from 0.
                    val area = header[0] * header[1]
                    // lit keeps the best frame seen, so later blank frames do not lower it.
                    lit = maxOf(lit, (0 until area).count { px[it] != 0.toShort() })
                }
                val s = Native.stats()
                // Polls every 100 ms until stats report 600 frames.
                if (s[3] >= 600) {
                    Native.stop()
                    val ok = lit >= 100 && s[0] == 0
                    Log.i("Pi68K", "selftest: frames ${s[3]}, lit $lit, underruns ${s[0]} -> ${if (ok) "ok" else "FAIL"}")
                    activity.finishAffinity()
                    // Exit code 0 or 1 carries the result to whatever started the test.
                    System.exit(if (ok) 0 else 1)
                } else handler.postDelayed(this, 100)
            }
        })
    }
}
