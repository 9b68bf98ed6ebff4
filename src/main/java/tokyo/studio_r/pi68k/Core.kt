package tokyo.studio_r.pi68k

/** Contract to the native emulator core. */
interface Core {
    // Synth engine selection.
    fun selectSynth(which: Int)
    fun synthAvailable(which: Int): Int
    fun synthCurrent(): Int
    fun synthLoading(): Int
    /**
     * Nullable, so callers must handle a null result.
     */
    fun synthError(): String?
    fun synthName(which: Int): String
    fun soundfontCount(): Int
    fun soundfontName(index: Int): String

    fun setCpuMhz(mhz: Int)
    // Wait-state switches.
    fun setCpuNowait(on: Int)
    fun setFdWait(mode: Int)
    /**
     * These switches take Int, not Boolean, as setCpuNowait does.
     */
    fun setFdFast(on: Int)
    fun setLayoutJis(jis: Int)
    fun setSc55Waves(index: Int)
    // MIDI gain, signed dB.
    fun setMidiGainDb(db: Int)
    fun cm64CardCount(): Int
    /**
     * Nullable, unlike soundfontName, so callers must handle a null card name.
     */
    fun cm64CardName(index: Int): String?
    fun cm64CardSlot(): Int
    fun setCm64Card(index: Int)
    // Gamepad mapping in its encoded string form.
    fun padMapping(): String
    fun padSetMapping(mapping: String?)
    fun padChoose(input: Int, index: Int)
    fun padSetMode(keyboard: Int)
    fun setRamMb(mb: Int)
    fun setBootDevice(id: Int)
    fun midiReceived(): Int
}
