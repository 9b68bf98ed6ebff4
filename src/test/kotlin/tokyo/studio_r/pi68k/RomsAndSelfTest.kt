package tokyo.studio_r.pi68k

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RomsAndSelfTest : AppTest() {
    @Test fun romsSynthFilesFoldersAndSoundFontsAreImported() {
        roms()
        val phone = storage("roms", "scsi.bin" to 8192, "sc55a.bin" to 10, "sc55b.bin" to 10,
            "pro/one.bin" to 10, "pro/.hidden" to 10, "fonts/piano.sf2" to 10)
        ZipOutputStream(File(phone.folder, "pro/more.zip").outputStream()).use { zip ->
            for (name in listOf("two.bin", "three.bin", "__MACOSX/._two.bin")) {
                zip.putNextEntry(ZipEntry(name)); zip.write(1); zip.closeEntry()
            }
        }
        start()
        menu("SETTINGS")
        click("IMPORT SYSTEM ROMS…")
        pick(phone.doc("scsi.bin"))
        await { shows("scsiexrom.dat ← scsi.bin") }

        click("SC-55 ROMS…")
        pick(phone.doc("sc55a.bin"), phone.doc("sc55b.bin"))
        await { shows("sc55/sc55b.bin") }
        assertTrue(shows("2 FILES"))

        click("FOLDER", 1)
        pick(phone.tree(File(phone.folder, "pro")))
        await { shows("sc88pro: 3 files from home:pro") }

        click("FOLDER", 4)
        pick(phone.tree(File(phone.folder, "fonts")))
        await { shows("fluidsynth: 1 file from home:fonts") }
        choose("ROM", "piano.sf2")
        assertEquals(0, ShadowNative.settings["sc55Waves"])
    }

    private class Exit(val status: Int) : SecurityException()

    @Test fun selfTestRuns600FramesAndExitsWithItsResult() {
        start(android.content.Intent().putExtra("selftest", "1"))
        assertTrue(activity.isFinishing)
        assertEquals(-1L, ShadowNative.runningSince)

        roms()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw Exit(status)
            override fun checkPermission(perm: java.security.Permission) {}
        })
        val exit = try {
            start(android.content.Intent().putExtra("selftest", "1"))
            run(15000)
            null
        } catch (e: Exit) {
            e.status
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(0, exit)
        assertTrue(ShadowNative.frames >= 600)
    }
}
