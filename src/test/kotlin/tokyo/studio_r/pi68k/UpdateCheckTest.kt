package tokyo.studio_r.pi68k

import android.content.DialogInterface
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Against an update server on this machine. */
class UpdateCheckTest : AppTest() {
    private var body = ""
    private var status = 200
    @Volatile private var hits = 0
    private lateinit var server: HttpServer

    @Before fun serve() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/products/pi68k/latest.json") { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
                hits++
            }
            start()
        }
        System.setProperty("updatePort", "${server.address.port}")
    }

    @After fun stopServing() {
        server.stop(0)
        System.clearProperty("updatePort")
    }

    private fun latest(version: String) { body = """{"versions": {"android": "$version"}, "page": "https://example.invalid/pi68k"}""" }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun message() = dialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message.toString() }
    private fun check(expected: String) {
        menu("CHECK FOR UPDATES")
        await { message() == expected }
    }

    @Test fun manualCheckShowsNewVersionUpToDateAndFailure() {
        roms()
        prefs.put("updateCheckedAt", "${System.currentTimeMillis() / 1000}")
        latest("0.1.5")
        start()
        check("A new version 0.1.5 is available (you have 0.1.4).")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.invalid/pi68k", page.action to page.dataString)

        latest("0.1.4")
        check("You have the latest version (0.1.4).")
        status = 404
        check("Could not check for updates (HTTP 404).")
        assertEquals(3, hits)
    }

    @Test fun automaticCheckIsThrottledAndDoesNotOfferADismissedVersion() {
        roms()
        latest("0.1.5")
        start()
        await { message() == "A new version 0.1.5 is available (you have 0.1.4)." }
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        await { prefs.string("updateDismissedVersion") == "0.1.5" }
        val dismissed = dialog()

        restart()
        Thread.sleep(300)
        run()
        assertEquals(1, hits)

        prefs.put("updateCheckedAt", "0")
        restart()
        await { hits == 2 }
        Thread.sleep(300)
        run()
        assertSame(dismissed, dialog())
    }
}
