package tokyo.studio_r.pi68k

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RomScreenTest : AppTest() {
    @Test fun firstStartImportsSystemRomsThenEmulates() {
        start()
        assertTrue(shows("ROM NEEDED: iplrom.dat"))
        assertEquals(-1L, ShadowNative.runningSince)
        val phone = storage("downloads", "notes.txt" to 10, "IPL.BIN" to 131072, "cgrom.dat" to 5)

        click("ROMを選択")
        pick(phone.doc("notes.txt"))
        await { shows("cannot use notes.txt") }
        assertTrue(shows("ROM NEEDED: iplrom.dat"))

        click("ROMを選択")
        pick(phone.doc("IPL.BIN"), phone.doc("cgrom.dat"))
        await { !shows("ROM NEEDED: cgrom.dat") && !texts().any { it.startsWith("ROM NEEDED") } }
        assertEquals(131072L, java.io.File(app.filesDir, "iplrom.dat").length())
        assertTrue(ShadowNative.runningSince >= 0)
        assertFalse(texts().any { it.startsWith("ROM NEEDED") })
    }
}
