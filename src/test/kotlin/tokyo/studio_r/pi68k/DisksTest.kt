package tokyo.studio_r.pi68k

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class DisksTest : AppTest() {
    @Test fun diskImageFromFileManagerIsMountedAndBooted() {
        roms()
        val phone = storage("downloads", "game.xdf" to 1024, "system.hds" to 4096, "readme.txt" to 1)
        start(view(phone.doc("game.xdf")))
        assertTrue(ShadowNative.fd[0].endsWith("/game.xdf"))
        assertEquals(-1, ShadowNative.boot)
        assertEquals(1, ShadowNative.resets)

        open(phone.doc("system.hds"))
        assertTrue(ShadowNative.scsi[0].endsWith("/system.hds"))
        assertEquals("", ShadowNative.fd[0])
        assertEquals(0, ShadowNative.boot)

        open(phone.doc("readme.txt"))
        assertEquals("cannot use readme.txt", ShadowToast.getTextOfLatestToast())
    }

    @Test fun settingsInsertEjectAndWhatIsLeftAfterARestart() {
        roms()
        val phone = storage("phone", "a.xdf" to 1024, "${"x".repeat(250)}.xdf" to 1024)
        val sdcard = storage("sdcard", "hd.hds" to 4096, writable = false)
        start()
        menu("SETTINGS")
        click("INSERT…")
        pick(phone.doc("a.xdf"))
        assertTrue(ShadowNative.fd[0].endsWith("/a.xdf"))
        assertTrue(shows("a.xdf"))
        click("EJECT")
        assertEquals("", ShadowNative.fd[0])
        assertTrue(!shows("a.xdf"))

        click("INSERT…", 1)
        pick(phone.doc("${"x".repeat(250)}.xdf"))
        assertTrue(shows("The file cannot be read, or its path is longer than 299 bytes."))
        assertEquals("", ShadowNative.fd[1])

        click("INSERT…", 4)
        pick(sdcard.doc("hd.hds"))
        assertTrue(ShadowNative.scsi[0].endsWith("/hd.hds"))
        assertTrue(shows("SCSI0: this storage cannot be written in place, so writes will not be kept."))

        File(sdcard.folder, "hd.hds").delete()
        restart()
        assertEquals("", ShadowNative.scsi[0])
        menu("SETTINGS")
        assertTrue(shows("missing:hd.hds"))
        assertTrue(shows("SCSI disks need the SCSI board ROM (scsiexrom.dat). Add it with IPL/CG/SCSI ROM…, then close and reopen the app."))
        File(app.filesDir, "scsiexrom.dat").writeBytes(ByteArray(8192))
        click("REMOVE")
        click("INSERT…", 4)
        pick(phone.doc("a.xdf"))
        assertTrue(shows("To start from a SCSI disk, set BOOT to its SCSI number (STD does not try SCSI)."))
    }
}
