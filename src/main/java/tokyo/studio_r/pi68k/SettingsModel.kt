package tokyo.studio_r.pi68k

/**
 * Machine-config/MIDI settings. Each change is saved to [prefs] and applied
 * to [core]; [applyAtLaunch] re-asserts all of them at emulator launch.
 */
class SettingsModel(
    private val core: Core,
    private val prefs: Prefs,
) {
    /** Called after any setting changes, so an open menu can refresh. */
    var onChange: (() -> Unit)? = null

    /**
     * Stored as MHz; 0 is a separate no-wait mode that applyCpu maps to 10 MHz.
     */
    var cpu: Int = prefs.int("cpu", 16)
        set(v) { field = v; prefs.put("cpu", v); applyCpu(v); onChange?.invoke() }
    var ram: Int = prefs.int("ram", 0)
        set(v) { field = v; prefs.put("ram", v); core.setRamMb(v); onChange?.invoke() }
    var fdFast: Boolean = prefs.bool("fdFast", true)
        set(v) { field = v; prefs.put("fdFast", v); core.setFdFast(if (v) 1 else 0); onChange?.invoke() }
    var fdWait: Int = prefs.int("fdWait", 0)
        set(v) { field = v; prefs.put("fdWait", v); core.setFdWait(v); onChange?.invoke() }
    var jis: Boolean = prefs.bool("jis", true)
        set(v) { field = v; prefs.put("jis", v); core.setLayoutJis(if (v) 1 else 0); onChange?.invoke() }
    /** Selected synth; defaults to synth 1 when it is available, otherwise off. */
    var midi: Int = prefs.int("midi", if (core.synthAvailable(1) != 0) 1 else 0)
        set(v) { field = v; prefs.put("midi", v); core.selectSynth(v); onChange?.invoke() }
    /** Index into the core's soundfont list, -1 = none. Saved by name. */
    var sc55Waves: Int = -1
        set(v) {
            // The name is stored rather than the index so resolveFileChoices can find the entry
            // again in a re-read list. Setting -1 stores "", which resolveFileChoices reads as
            // none.
            field = v
            prefs.put("sc55WavesName", if (v >= 0) core.soundfontName(v) else "")
            core.setSc55Waves(v)
            onChange?.invoke()
        }
    /** Index into the core's CM-64 card list, -1 = none. Saved by name. */
    var cm64Card: Int = -1
        set(v) {
            field = v
            prefs.put("cm64CardName", if (v >= 0) core.cm64CardName(v) else "")
            core.setCm64Card(v)
            onChange?.invoke()
        }

    /**
     * A backing field lets noteMode update the mode without calling core.padSetMode.
     */
    private var mode: Int = prefs.int("padMode", 0)
    var padMode: Int
        get() = mode
        set(v) { mode = v; prefs.put("padMode", v); core.padSetMode(v); onChange?.invoke() }
    /** Records a mode the core already switched to, without sending it back to the core. */
    fun noteMode(v: Int) { mode = v; prefs.put("padMode", v); onChange?.invoke() }

    var boot: Int = prefs.int("boot", -1)
        set(v) { field = v; prefs.put("boot", v); core.setBootDevice(v); onChange?.invoke() }

    /**
     * Pairs with applyAtLaunch, which applies "bootRestore" once and then removes it. While a
     * value is pending, later launches do not overwrite it.
     */
    fun launched() {
        // Remember the boot device to restore at the next launch, unless one is already pending.
        if (prefs.int("bootRestore", NO_RESTORE) == NO_RESTORE) {
            prefs.put("bootRestore", boot)
        }
    }

    fun choose(input: Int, i: Int) {
        core.padChoose(input, i)
        // The saved mapping is read back from the core, so it is whatever the core reports after
        // the choice.
        prefs.put("padMap", core.padMapping())
        onChange?.invoke()
    }

    fun resetMapping() {
        core.padSetMapping(null)
        // A null put removes the key. The next applyAtLaunch then passes null to padSetMapping, as
        // this method does.
        prefs.put("padMap", null)
        onChange?.invoke()
    }

    /**
     * The value loaded here is not clamped. Only the setter clamps to -24..24 dB, so 30 is stored
     * and applied as 24.
     */
    var midiVolume: Int = prefs.int("midiVolume", 0)
        set(v) { field = v.coerceIn(-24, 24); prefs.put("midiVolume", field); core.setMidiGainDb(field); onChange?.invoke() }

    /**
     * Synth 0 (off), the selected synth and every available synth; a listed
     * synth without its ROM is marked as such.
     */
    fun midiChoices(): List<Pair<Int, String>> {
        // Ids 0..4 line up with romNames and romFolders. The selected synth stays listed even
        // without its ROM so the menu can show it.
        return (0..4)
            .filter {
                it == 0 || it == midi || core.synthAvailable(it) != 0
            }
            .map { it to if (it == 0 || core.synthAvailable(it) != 0) core.synthName(it) else core.synthName(it) + " (NO ROM)" }
    }

    fun midiStatus(): String {
        val loading = core.synthLoading()
        val err = core.synthError()
        val modeName = core.synthName(midi)
        // A synth still loading outranks everything else.
        return when {
            loading != 0 -> "LOADING ${core.synthName(loading)}\u2026"
            midi == 0 -> ""
            !err.isNullOrEmpty() -> "$modeName: $err"
            core.synthCurrent() == midi ->
                "$modeName READY · MIDI IN ${core.midiReceived()}"
            else -> "$modeName: NOT READY"
        }
    }

    /** Re-assert every audio/machine setting into this session, in one place. */
    fun applyAtLaunch() {
        // Runs first. Its setters push the resolved indices to the core and re-save the names, so
        // a name no longer found is overwritten with "".
        resolveFileChoices()
        applyCpu(cpu)
        core.setRamMb(ram)
        core.setFdFast(if (fdFast) 1 else 0)
        core.setFdWait(fdWait)
        core.setLayoutJis(if (jis) 1 else 0)
        core.setMidiGainDb(midiVolume)
        core.selectSynth(midi)
        // A pending boot device from launched() is applied once, then cleared.
        val restore = prefs.int("bootRestore", NO_RESTORE)
        if (restore != NO_RESTORE) {
            core.setBootDevice(restore)
            // Removing the key makes the next read return NO_RESTORE.
            prefs.put("bootRestore", null)
        }
        core.padSetMapping(prefs.string("padMap"))
        core.padSetMode(padMode)
    }

    /** Matches the saved file names against the core's current lists; a missing name selects -1. */
    fun resolveFileChoices() {
        fun index(key: String, count: Int, name: (Int) -> String?): Int {
            val saved = prefs.string(key)
            if (saved == null || saved.isEmpty()) return -1
            // With duplicate names the first match wins.
            return (0 until count).firstOrNull { name(it) == saved } ?: -1
        }
        sc55Waves = index("sc55WavesName", core.soundfontCount(), core::soundfontName)
        cm64Card = index("cm64CardName", core.cm64CardCount(), core::cm64CardName)
    }

    private fun applyCpu(mhz: Int) {
        // 0 runs without wait (as fast as possible) at the nominal 10 MHz.
        core.setCpuNowait(if (mhz == 0) 1 else 0)
        // For example, 0 sends no-wait 1 at 10 MHz, and 25 sends no-wait 0 at 25 MHz.
        core.setCpuMhz(if (mhz == 0) 10 else mhz)
    }

    companion object {
        /**
         * Kept distinct from every boot value used here, including the default -1.
         */
        private const val NO_RESTORE = -99

        val cpuChoices: List<Int> = listOf(10, 16, 25, 33, 50, 100, 200, 300)
        val romNames: List<String> = listOf("", "SC-55", "SC-88PRO", "CM-64/CM-32L/MT-32", "MU2000")
        val romFolders: List<String> = listOf("", "sc55", "sc88pro", "cm64", "mu2000")
    }
}
