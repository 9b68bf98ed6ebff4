package tokyo.studio_r.pi68k

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    @Test fun resetAndNmiFromMenuAndSettings() {
        roms()
        start()
        menu("RESET")
        menu("NMI RESET")
        assertEquals(1 to 1, ShadowNative.resets to ShadowNative.nmis)
        menu("SETTINGS")
        click("RESET")
        click("NMI")
        assertEquals(2 to 2, ShadowNative.resets to ShadowNative.nmis)
    }

    @Test fun systemChoicesAreSavedAppliedAndAppliedAgainAtTheNextStart() {
        roms()
        val phone = storage("phone", "game.xdf" to 1024)
        start()
        menu("SETTINGS")
        choose("16MHZ", "NO WAIT")
        choose("FROM SRAM", "4MB")
        toggle()
        choose("FAST", "REAL")
        choose("JIS", "US")
        choose("STD", "SCSI2")
        val applied = mapOf("cpuMhz" to 10, "cpuNowait" to 1, "ramMb" to 4, "fdWait" to 1, "jis" to 0)
        assertEquals(applied, ShadowNative.settings.filterKeys { it in applied })
        assertEquals(2, ShadowNative.boot)

        restart(view(phone.doc("game.xdf")))
        assertEquals(applied, ShadowNative.settings.filterKeys { it in applied })
        assertEquals(-1, ShadowNative.boot)
        restart()
        assertEquals(2, ShadowNative.boot)
        assertEquals(0, ShadowNative.settings["fdFast"])
    }

    @Test fun midiSynthStatusVolumeWavesAndCards() {
        roms()
        for (f in listOf("sc55/a.rom", "cm64/cm64.rom", "cm64/card-1.bin", "fluidsynth/b.sf2", "fluidsynth/c.sf2"))
            File(app.filesDir, f).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(4))
        prefs.put("midiVolume", 23)
        start()
        menu("SETTINGS")
        assertTrue(shows("LOADING SC-55…"))
        await { texts().any { it.startsWith("SC-55 READY · MIDI IN") } }
        click("+"); click("+")
        assertTrue(shows("MIDI VOL 24DB"))
        assertEquals(24, ShadowNative.settings["midiGainDb"])
        choose("ROM", "c.sf2")
        assertEquals(1, ShadowNative.settings["sc55Waves"])
        assertFalse(shows("CM64 CARD"))
        choose("SC-55", "CM-64")
        choose("NONE", "card-1.bin")
        assertEquals(0, ShadowNative.settings["cm64Card"])

        File(app.filesDir, "fluidsynth/a.sf2").writeBytes(ByteArray(4))
        File(app.filesDir, "cm64").deleteRecursively()
        restart()
        assertEquals(2, ShadowNative.settings["sc55Waves"])
        menu("SETTINGS")
        assertTrue(shows("CM-64 (NO ROM)"))
        assertTrue(shows("CM-64: NO ROM IN cm64"))
    }

    @Test fun controllerModeAndMappingAreKept() {
        roms()
        start()
        menu("SETTINGS")
        choose("JOYSTICK", "KEYBOARD")
        assertEquals(1, ShadowNative.mode)
        click("MAPPING…")
        choose("A", "SPACE")
        assertEquals("SPACE", Native.padTargetLabel(Native.PIN_A))
        restart()
        assertEquals(1, ShadowNative.mode)
        assertEquals("SPACE", Native.padTargetLabel(Native.PIN_A))
        menu("SETTINGS")
        click("MAPPING…")
        click("RESET MAPPING")
        assertEquals("A", Native.padTargetLabel(Native.PIN_A))
        restart()
        assertEquals("A", Native.padTargetLabel(Native.PIN_A))
    }

    @Test fun backClosesSettingsThenFinishes() {
        roms()
        start()
        menu("SETTINGS")
        activity.onBackPressedDispatcher.onBackPressed()
        run()
        assertFalse(shows("Settings"))
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
