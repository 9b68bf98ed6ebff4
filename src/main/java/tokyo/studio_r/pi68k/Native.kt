/*
 * Declares the Kotlin side of the pi68k native library: bit and index constants for pad input,
 * plus external functions the JVM binds to native code when they are called. The object's
 * initializer loads the library the first time Native is touched, so that load always runs before
 * any external call. Most flags cross the boundary as Int rather than Boolean; for example, down
 * is 1 for press and 0 for release, as KeyStrip passes to x68kKey. NativeCore forwards its Core
 * methods here one-to-one.
 */
package tokyo.studio_r.pi68k

/** JNI entry points of the pi68k native library. */
object Native {
    // joypad() button bits.
    const val PAD_UP = 1
    /**
     * Each PAD value is a distinct bit, so pressed buttons combine with OR: up plus A is 1 or 16,
     * which gives 17, passed as the buttons argument of joypad.
     */
    const val PAD_DOWN = 2
    const val PAD_LEFT = 4
    const val PAD_RIGHT = 8
    const val PAD_A = 16
    const val PAD_B = 32

    // Pad input indices.
    const val PIN_UP = 0
    /**
     * PIN values are plain indices, not bits, and go in the input argument of padButton and the
     * other pad calls that take an input.
     */
    const val PIN_DOWN = 1
    const val PIN_LEFT = 2
    const val PIN_RIGHT = 3
    const val PIN_A = 4
    const val PIN_B = 5
    const val PIN_X = 6
    const val PIN_Y = 7
    const val PIN_L1 = 8
    const val PIN_R1 = 9
    const val PIN_L2 = 10
    const val PIN_R2 = 11
    const val PIN_L3 = 12
    const val PIN_R3 = 13
    const val PIN_SELECT = 14
    const val PIN_START = 15
    /**
     * PIN_COUNT is 26 while the named indices stop at 15, so indices 16 to 25 have no constant
     * here.
     */
    const val PIN_COUNT = 26

    // Loaded before any external fun is called.
    init { System.loadLibrary("pi68k") }

    @JvmStatic external fun androidKeyToHid(keycode: Int): Int

    @JvmStatic external fun audioRunning(): Int

    @JvmStatic external fun cm64CardCount(): Int

    @JvmStatic external fun cm64CardName(index: Int): String

    @JvmStatic external fun cm64CardSlot(): Int

    @JvmStatic external fun commandsDone(): Int

    @JvmStatic external fun commandsPosted(): Int

    @JvmStatic external fun diskKind(name: String): Int

    @JvmStatic external fun hidKey(usage: Int, down: Int)

    @JvmStatic external fun importFile(dataDir: String, subdir: String, src: String): Int

    @JvmStatic external fun importSystemRom(dataDir: String, src: String): String?

    @JvmStatic external fun init(dataDir: String): String?

    @JvmStatic external fun isM3u(name: String): Boolean

    @JvmStatic external fun joypad(port: Int, buttons: Int)

    @JvmStatic external fun launch(fd0: String, fd1: String, hd0: String, scsi0: String, bootScsi0: Int): Int

    /**
     * launchPlan and takeFrame declare nullable array results, so callers must check for null
     * before indexing.
     */
    @JvmStatic external fun launchPlan(names: Array<String>): IntArray?

    @JvmStatic external fun midiReceived(): Int

    @JvmStatic external fun nmi()

    @JvmStatic external fun padButton(port: Int, input: Int, down: Int)

    @JvmStatic external fun padChoiceCount(input: Int): Int

    @JvmStatic external fun padChoiceLabel(input: Int, index: Int): String

    @JvmStatic external fun padChoose(input: Int, index: Int)

    @JvmStatic external fun padHat(port: Int, x: Float, y: Float)

    @JvmStatic external fun padInputName(input: Int): String

    @JvmStatic external fun padMapping(): String

    @JvmStatic external fun padMode(): Int

    @JvmStatic external fun padReleaseAll()

    @JvmStatic external fun padSetMapping(mapping: String?)

    @JvmStatic external fun padSetMode(keyboard: Int)

    @JvmStatic external fun padStick(port: Int, which: Int, x: Float, y: Float)

    @JvmStatic external fun padTargetLabel(input: Int): String

    @JvmStatic external fun padTrigger(port: Int, which: Int, v: Float)

    @JvmStatic external fun parseM3u(text: String): Array<String>

    @JvmStatic external fun releaseAllKeys()

    @JvmStatic external fun reset()

    @JvmStatic external fun resolveInRoots(roots: Array<String>, base: String, rel: String): Array<String>

    @JvmStatic external fun selectSynth(which: Int)

    @JvmStatic external fun setBootDevice(id: Int)

    @JvmStatic external fun setCm64Card(index: Int)

    @JvmStatic external fun setCpuMhz(mhz: Int)

    @JvmStatic external fun setCpuNowait(on: Int)

    @JvmStatic external fun setFd(drive: Int, path: String): Int

    @JvmStatic external fun setFdFast(on: Int)

    @JvmStatic external fun setFdWait(mode: Int)

    @JvmStatic external fun setHd(drive: Int, path: String): Int

    @JvmStatic external fun setLayoutJis(jis: Int)

    @JvmStatic external fun setMidiGainDb(db: Int)

    @JvmStatic external fun setRamMb(mb: Int)

    @JvmStatic external fun setSc55Waves(index: Int)

    @JvmStatic external fun setScsi(id: Int, path: String): Int

    @JvmStatic external fun soundfontCount(): Int

    @JvmStatic external fun soundfontName(index: Int): String

    @JvmStatic external fun start()

    @JvmStatic external fun stats(): IntArray

    @JvmStatic external fun stop()

    @JvmStatic external fun synthAvailable(which: Int): Int

    @JvmStatic external fun synthCurrent(): Int

    @JvmStatic external fun synthError(): String

    @JvmStatic external fun synthLoading(): Int

    @JvmStatic external fun synthName(which: Int): String

    /**
     * The caller owns and supplies the ShortArray that receives the pixels; the IntArray result is
     * a separate value.
     */
    @JvmStatic external fun takeFrame(pixels: ShortArray): IntArray?

    @JvmStatic external fun touchCancel()

    /**
     * Touch calls carry an id that keeps several touches apart, so a touchMove or touchUp must
     * reuse the id given to its touchDown.
     */
    @JvmStatic external fun touchDown(id: Int, x: Float, y: Float, t: Double)

    @JvmStatic external fun touchMove(id: Int, x: Float, y: Float, t: Double)

    @JvmStatic external fun touchUp(id: Int, t: Double)

    @JvmStatic external fun typeChar(ch: Int): Int

    @JvmStatic external fun updateDue(nowS: Long, checkedAtS: Long): Boolean

    @JvmStatic external fun updateLatestFor(json: String, platform: String): String

    @JvmStatic external fun updatePageUrl(json: String): String

    @JvmStatic external fun updateResultMessage(installed: String, latest: String, japanese: Boolean, reason: String): String

    @JvmStatic external fun updateShouldNotify(installed: String, latest: String, dismissed: String): Boolean

    /**
     * KeyStrip calls this directly with X68000 key codes, not Android keycodes or HID usages. It
     * sends 1 on press and 0 on release, and for latched SHIFT or CTRL it holds back the 0 until
     * the next non-modifier key is released.
     */
    @JvmStatic external fun x68kKey(code: Int, down: Int)
}
