/*
 * Implements Core by forwarding each override straight to the Native function of the same name,
 * with the same arguments and result, and adds no state or checks of its own. As an object it is a
 * single shared instance, so code written against Core can use it for the real emulator. Because
 * Native's initializer loads the library, the first call made through here triggers that load.
 */
package tokyo.studio_r.pi68k

/** [Core] backed by the native library through [Native]. */
object NativeCore : Core {
    /**
     * These expression-bodied overrides return whatever the native call returns; the ones without
     * a declared type take Unit from Native's declarations.
     */
    override fun setCpuMhz(mhz: Int) = Native.setCpuMhz(mhz)

    override fun setCpuNowait(on: Int) = Native.setCpuNowait(on)

    override fun setRamMb(mb: Int) = Native.setRamMb(mb)

    override fun setBootDevice(id: Int) = Native.setBootDevice(id)

    override fun setFdFast(on: Int) = Native.setFdFast(on)

    override fun setFdWait(mode: Int) = Native.setFdWait(mode)

    override fun setLayoutJis(jis: Int) = Native.setLayoutJis(jis)

    override fun synthAvailable(which: Int): Int = Native.synthAvailable(which)

    override fun synthName(which: Int): String = Native.synthName(which)

    override fun selectSynth(which: Int) = Native.selectSynth(which)

    override fun synthCurrent(): Int = Native.synthCurrent()

    override fun synthLoading(): Int = Native.synthLoading()

    override fun synthError(): String = Native.synthError()

    override fun midiReceived(): Int = Native.midiReceived()

    override fun setMidiGainDb(db: Int) = Native.setMidiGainDb(db)

    override fun soundfontCount(): Int = Native.soundfontCount()

    override fun soundfontName(index: Int): String = Native.soundfontName(index)

    override fun setSc55Waves(index: Int) = Native.setSc55Waves(index)

    override fun cm64CardCount(): Int = Native.cm64CardCount()

    override fun cm64CardSlot(): Int = Native.cm64CardSlot()

    override fun cm64CardName(index: Int): String = Native.cm64CardName(index)

    override fun setCm64Card(index: Int) = Native.setCm64Card(index)

    /**
     * The nullable mapping is passed through unchanged, so a null reaches the native side as is.
     */
    override fun padSetMapping(mapping: String?) = Native.padSetMapping(mapping)

    override fun padSetMode(keyboard: Int) = Native.padSetMode(keyboard)

    override fun padChoose(input: Int, index: Int) = Native.padChoose(input, index)

    override fun padMapping(): String = Native.padMapping()
}
