/*
 * Stand-in for the native emulator core, libpi68k, which is not in this repository: a whole
 * X68000 (CPU, video, sound, MIDI synths) that cannot be had here. Robolectric puts this shadow in
 * place of every external of [Native] (robolectric.properties, shadows=), so the app's classes
 * call Native exactly as on a phone. It runs a plain machine instead of an X68000: frames advance
 * with the Android clock, key, pad and touch calls change the state kept below, and the rules that
 * the app rests on (ROMs, files, disks, m3u lists, synths, pad mapping, update checks) are real.
 */
package tokyo.studio_r.pi68k

import android.os.SystemClock
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Native::class)
class ShadowNative {
    @Suppress("unused")
    companion object {
        /** A frame's header, as takeFrame returns it: width, height, aspect x1000. */
        const val FRAME_W = 768
        const val FRAME_H = 512
        const val FRAME_ASPECT = 1333
        private const val FRAME_MS = 18L           // about 55 frames a second
        private const val SYNTH_LOAD_MS = 300L
        private val SYNTHS = listOf("OFF", "SC-55", "SC-88PRO", "CM-64", "MU2000")
        private val SYNTH_DIRS = listOf("", "sc55", "sc88pro", "cm64", "mu2000")
        private val ROMS = mapOf("iplrom.dat" to 131072L, "cgrom.dat" to 786432L, "scsiexrom.dat" to 8192L)
        private val INPUTS = listOf("UP", "DOWN", "LEFT", "RIGHT", "A", "B", "X", "Y", "L1", "R1", "L2", "R2",
            "L3", "R3", "SELECT", "START", "LS UP", "LS DOWN", "LS LEFT", "LS RIGHT",
            "RS UP", "RS DOWN", "RS LEFT", "RS RIGHT", "LT", "RT")
        /** What an input can drive: (name, joypad bit, X68000 key code). */
        private val TARGETS = listOf(Triple("NONE", 0, 0), Triple("UP", 1, 0x3C), Triple("DOWN", 2, 0x3E),
            Triple("LEFT", 4, 0x3B), Triple("RIGHT", 8, 0x3D), Triple("A", 16, 0x2A), Triple("B", 32, 0x2B),
            Triple("SPACE", 0, 0x35), Triple("RETURN", 0, 0x1D), Triple("ESC", 0, 0x01))
        private val DEFAULT_MAP = intArrayOf(1, 2, 3, 4, 5, 6, 6, 5, 0, 0, 0, 0, 0, 0, 9, 8, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0)
        /** Android key code to USB HID usage. */
        private val HID = HashMap<Int, Int>().apply {
            for (i in 0..25) put(29 + i, 4 + i)                  // A..Z
            for (i in 1..9) put(7 + i, 0x1D + i)                 // 1..9
            put(7, 0x27)                                         // 0
            for (i in 0..11) put(131 + i, 0x3A + i)              // F1..F12
            val pairs = intArrayOf(66, 0x28, 111, 0x29, 67, 0x2A, 61, 0x2B, 62, 0x2C, 69, 0x2D, 70, 0x2E, 71, 0x2F,
                72, 0x30, 73, 0x31, 74, 0x33, 75, 0x34, 68, 0x35, 55, 0x36, 56, 0x37, 76, 0x38, 115, 0x39,
                124, 0x49, 122, 0x4A, 92, 0x4B, 112, 0x4C, 123, 0x4D, 93, 0x4E, 22, 0x4F, 21, 0x50, 20, 0x51,
                19, 0x52, 113, 0xE0, 59, 0xE1, 57, 0xE2, 117, 0xE3, 114, 0xE4, 60, 0xE5, 58, 0xE6, 118, 0xE7)
            for (i in pairs.indices step 2) put(pairs[i], pairs[i + 1])
        }

        // The machine's state, read by the tests.
        var dataDir = ""
        var runningSince = -1L
        var frames = 0L
        private var delivered = -1L
        var resets = 0
        var nmis = 0
        var boot = -1
        val settings = HashMap<String, Int>()
        val keys = HashSet<Int>()                 // X68000 key codes down
        val hidKeys = HashSet<Int>()              // HID usages down
        val typed = StringBuilder()
        val joypad = IntArray(2)                  // bits from the on-screen pad
        private val inputs = Array(2) { BooleanArray(INPUTS.size) }
        val padKeys = HashSet<Int>()              // keys driven by controllers
        val padBits = IntArray(2)                 // bits driven by controllers
        val axes = HashMap<String, Float>()
        var mode = 0
        private var mapping = DEFAULT_MAP.clone()
        val pointers = HashMap<Int, Pair<Float, Float>>()
        val fd = arrayOf("", "")
        val hd = arrayOf("", "")
        val scsi = Array(7) { "" }
        private var synth = 0
        private var loading = 0
        private var loadDone = 0L
        private var synthErr = ""

        @JvmStatic @Resetter
        fun resetState() {
            dataDir = ""; runningSince = -1; frames = 0; delivered = -1; resets = 0; nmis = 0; boot = -1
            settings.clear(); keys.clear(); hidKeys.clear(); typed.clear(); joypad.fill(0); padBits.fill(0)
            inputs.forEach { it.fill(false) }; padKeys.clear(); axes.clear(); mode = 0; mapping = DEFAULT_MAP.clone()
            pointers.clear(); fd.fill(""); hd.fill(""); scsi.fill(""); synth = 0; loading = 0; synthErr = ""
        }

        /** Names the first missing required system ROM, or null. */
        @JvmStatic @Implementation
        fun init(dir: String): String? {
            dataDir = dir
            boot = File(dir, "sram.dat").takeIf { it.exists() }?.readText()?.toIntOrNull() ?: -1
            return listOf("iplrom.dat", "cgrom.dat").firstOrNull { !File(dir, it).exists() }
        }

        // The machine.
        private fun framesNow() = frames + if (runningSince < 0) 0 else (SystemClock.uptimeMillis() - runningSince) / FRAME_MS

        @JvmStatic @Implementation
        fun start() { if (runningSince < 0) runningSince = SystemClock.uptimeMillis() }

        @JvmStatic @Implementation
        fun stop() { frames = framesNow(); runningSince = -1 }

        @JvmStatic @Implementation
        fun audioRunning(): Int = if (runningSince >= 0) 1 else 0

        /** [0] underruns (there is no audio output, so none), [3] frames. */
        @JvmStatic @Implementation
        fun stats(): IntArray = intArrayOf(0, 0, 0, framesNow().toInt())

        /** Fills pixels with the newest frame; null when there is none since the last call. */
        @JvmStatic @Implementation
        fun takeFrame(pixels: ShortArray): IntArray? {
            val n = framesNow()
            if (n == delivered || n == 0L) return null
            delivered = n
            // Eight colour bars with a white line that moves with the frame count.
            val bar = (n * 8 % FRAME_W).toInt()
            for (y in 0 until FRAME_H) for (x in 0 until FRAME_W) {
                pixels[y * FRAME_W + x] = when {
                    x in bar until bar + 8 -> 0xFFFF
                    y in 128 until 384 -> BARS[x * 8 / FRAME_W]
                    else -> 0
                }.toShort()
            }
            return intArrayOf(FRAME_W, FRAME_H, FRAME_ASPECT)
        }
        private val BARS = intArrayOf(0xFFFF, 0xFFE0, 0x07FF, 0x07E0, 0xF81F, 0xF800, 0x001F, 0x8410)

        @JvmStatic @Implementation
        fun reset() { resets++; releaseAllKeys() }

        @JvmStatic @Implementation
        fun nmi() { nmis++ }

        // Settings.
        private fun set(name: String, v: Int) { settings[name] = v }
        @JvmStatic @Implementation fun setCpuMhz(mhz: Int) = set("cpuMhz", mhz)
        @JvmStatic @Implementation fun setCpuNowait(on: Int) = set("cpuNowait", on)
        @JvmStatic @Implementation fun setRamMb(mb: Int) = set("ramMb", mb)
        @JvmStatic @Implementation fun setFdFast(on: Int) = set("fdFast", on)
        @JvmStatic @Implementation fun setFdWait(m: Int) = set("fdWait", m)
        @JvmStatic @Implementation fun setLayoutJis(jis: Int) = set("jis", jis)
        @JvmStatic @Implementation fun setMidiGainDb(db: Int) = set("midiGainDb", db)
        @JvmStatic @Implementation fun setSc55Waves(index: Int) = set("sc55Waves", index)
        @JvmStatic @Implementation fun setCm64Card(index: Int) = set("cm64Card", index)

        /** Kept in SRAM, as on the machine: it lasts across starts. */
        @JvmStatic @Implementation
        fun setBootDevice(id: Int) { boot = id; File(dataDir, "sram.dat").writeText("$id") }

        // Keys.
        @JvmStatic @Implementation
        fun x68kKey(code: Int, down: Int) { if (down != 0) keys += code else keys -= code }

        @JvmStatic @Implementation
        fun hidKey(usage: Int, down: Int) { if (down != 0) hidKeys += usage else hidKeys -= usage }

        /** 1 when the character can be typed on the machine's keyboard. */
        @JvmStatic @Implementation
        fun typeChar(ch: Int): Int = if (ch in 0x20..0x7E || ch == '\n'.code || ch == '\b'.code) 1.also { typed.append(ch.toChar()) } else 0

        @JvmStatic @Implementation
        fun releaseAllKeys() { keys.clear(); hidKeys.clear() }

        @JvmStatic @Implementation
        fun androidKeyToHid(keycode: Int): Int = HID[keycode] ?: 0

        // Touch.
        @JvmStatic @Implementation
        fun touchDown(id: Int, x: Float, y: Float, t: Double) { pointers[id] = x to y }

        @JvmStatic @Implementation
        fun touchMove(id: Int, x: Float, y: Float, t: Double) { if (id in pointers) pointers[id] = x to y }

        @JvmStatic @Implementation
        fun touchUp(id: Int, t: Double) { pointers -= id }

        @JvmStatic @Implementation
        fun touchCancel() = pointers.clear()

        // Pads.
        @JvmStatic @Implementation
        fun joypad(port: Int, buttons: Int) { joypad[port] = buttons }

        /** SELECT+START pressed together switches between joystick (0) and keyboard (1) mode. */
        @JvmStatic @Implementation
        fun padButton(port: Int, input: Int, down: Int) {
            val pressed = inputs[port]
            val chord = pressed[Native.PIN_SELECT] && pressed[Native.PIN_START]
            pressed[input] = down != 0
            if (!chord && pressed[Native.PIN_SELECT] && pressed[Native.PIN_START]) mode = 1 - mode
            drive()
        }

        @JvmStatic @Implementation
        fun padHat(port: Int, x: Float, y: Float) = axis(port, 0, "hat", x, y)

        @JvmStatic @Implementation
        fun padStick(port: Int, which: Int, x: Float, y: Float) = axis(port, 16 + 4 * which, "stick$which", x, y)

        @JvmStatic @Implementation
        fun padTrigger(port: Int, which: Int, v: Float) {
            axes["$port.trigger$which"] = v
            inputs[port][24 + which] = v > 0.5f
            drive()
        }

        // An axis pair presses the inputs UP, DOWN, LEFT, RIGHT from [first] past half way.
        private fun axis(port: Int, first: Int, name: String, x: Float, y: Float) {
            axes["$port.$name.x"] = x; axes["$port.$name.y"] = y
            val p = inputs[port]
            p[first] = y < -0.5f; p[first + 1] = y > 0.5f; p[first + 2] = x < -0.5f; p[first + 3] = x > 0.5f
            drive()
        }

        // Joystick mode drives pad bits where a target has one; keyboard mode drives keys.
        private fun drive() {
            padKeys.clear()
            for (port in 0..1) {
                var bits = 0
                inputs[port].forEachIndexed { i, down ->
                    val (_, bit, key) = TARGETS[mapping[i]]
                    if (!down || mapping[i] == 0) return@forEachIndexed
                    if (mode == 0 && bit != 0) bits = bits or bit else padKeys += key
                }
                padBits[port] = bits
            }
        }

        @JvmStatic @Implementation
        fun padReleaseAll() { inputs.forEach { it.fill(false) }; drive() }

        @JvmStatic @Implementation fun padMode(): Int = mode
        @JvmStatic @Implementation fun padSetMode(keyboard: Int) { mode = keyboard; drive() }
        @JvmStatic @Implementation fun padInputName(input: Int): String = INPUTS[input]
        @JvmStatic @Implementation fun padChoiceCount(input: Int): Int = TARGETS.size
        @JvmStatic @Implementation fun padChoiceLabel(input: Int, index: Int): String = TARGETS[index].first
        @JvmStatic @Implementation fun padTargetLabel(input: Int): String = TARGETS[mapping[input]].first
        @JvmStatic @Implementation fun padChoose(input: Int, index: Int) { mapping[input] = index; drive() }

        /** The target of each input, comma separated. */
        @JvmStatic @Implementation
        fun padMapping(): String = mapping.joinToString(",")

        /** Null, or a mapping that does not fit, restores the default. */
        @JvmStatic @Implementation
        fun padSetMapping(encoded: String?) {
            val parsed = encoded?.split(',')?.map { it.toIntOrNull() ?: -1 }
            mapping = if (parsed != null && parsed.size == INPUTS.size && parsed.all { it in TARGETS.indices })
                parsed.toIntArray() else DEFAULT_MAP.clone()
            drive()
        }

        // ROMs and files.
        /** Stores an IPL, CG or SCSI ROM image, known by its name or size, under its fixed name. */
        @JvmStatic @Implementation
        fun importSystemRom(dir: String, src: String): String? {
            val file = File(src)
            val name = ROMS.keys.firstOrNull { it == file.name.lowercase() }
                ?: ROMS.entries.firstOrNull { it.value == file.length() }?.key ?: return null
            file.copyTo(File(dir, name), true)
            return name
        }

        /** Copies a file, or every entry of a .zip, into dir/subdir; the count, or -1. */
        @JvmStatic @Implementation
        fun importFile(dir: String, subdir: String, src: String): Int = try {
            val to = File(dir, subdir).apply { mkdirs() }
            val file = File(src)
            if (!file.name.endsWith(".zip", true)) {
                file.copyTo(File(to, file.name), true); 1
            } else ZipInputStream(file.inputStream()).use { zip ->
                var n = 0
                while (true) {
                    val e = zip.nextEntry ?: break
                    val name = e.name.substringAfterLast('/')
                    if (e.isDirectory || name.startsWith(".") || e.name.contains("__MACOSX")) continue
                    File(to, name).outputStream().use { zip.copyTo(it) }
                    n++
                }
                if (n > 0) n else -1
            }
        } catch (e: Exception) { -1 }

        // Disks.
        @JvmStatic @Implementation
        fun isM3u(name: String): Boolean = name.lowercase().let { it.endsWith(".m3u") || it.endsWith(".m3u8") }

        /** The entries of an .m3u text; comments and blank lines left out. */
        @JvmStatic @Implementation
        fun parseM3u(text: String): Array<String> =
            text.removePrefix("\uFEFF").lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toTypedArray()

        /** 1 floppy, 2 SASI hard disk, 3 SCSI disk, 0 unknown. */
        @JvmStatic @Implementation
        fun diskKind(name: String): Int = when (name.substringAfterLast('.', "").lowercase()) {
            "xdf", "dim", "d88", "88d", "hdm", "2hd", "dup" -> 1
            "hdf" -> 2
            "hds", "hdi" -> 3
            else -> 0
        }

        /**
         * Where each named image goes, as an index into Slot.all (FD0, FD1, HD0, HD1, SCSI0..6) or
         * -1 for a floppy beyond the two drives, then the boot device: STD (-1) with a floppy or
         * SASI disk, else the first SCSI disk's id. Null when a name cannot be used.
         */
        @JvmStatic @Implementation
        fun launchPlan(names: Array<String>): IntArray? {
            val used = IntArray(4)
            val limits = intArrayOf(0, 2, 2, 7)
            val firstSlot = intArrayOf(0, 0, 2, 4)
            val plan = names.map { name ->
                val kind = diskKind(name)
                if (kind == 0 || kind != 1 && used[kind] == limits[kind]) return null
                if (used[kind]++ < limits[kind]) firstSlot[kind] + used[kind] - 1 else -1
            }
            val bootsStd = used[1] > 0 || used[2] > 0
            return (plan + if (bootsStd || used[3] == 0) -1 else 0).toIntArray()
        }

        @JvmStatic @Implementation fun setFd(drive: Int, path: String): Int = mount(fd, drive, path)
        @JvmStatic @Implementation fun setHd(drive: Int, path: String): Int = mount(hd, drive, path)
        @JvmStatic @Implementation fun setScsi(id: Int, path: String): Int = mount(scsi, id, path)

        // "" ejects; a path that cannot be read or is longer than 299 bytes is refused (-1).
        private fun mount(drives: Array<String>, i: Int, path: String): Int {
            if (path.isNotEmpty() && (path.toByteArray().size > 299 || !File(path).let { it.isFile && it.canRead() })) return -1
            drives[i] = path
            return 0
        }

        /**
         * Document ids where an .m3u entry may lie: beside the list where [base] lies in a root,
         * then from each root. Ids are paths after their root's id.
         */
        @JvmStatic @Implementation
        fun resolveInRoots(roots: Array<String>, base: String, rel: String): Array<String> {
            fun prefix(root: String) = if (root.endsWith(":") || root.endsWith("/")) root else "$root/"
            fun join(root: String, path: String): String? {
                val out = ArrayList<String>()
                for (part in path.replace('\\', '/').split('/')) when (part) {
                    "", "." -> {}
                    ".." -> if (out.isEmpty()) return null else out.removeAt(out.size - 1)
                    else -> out += part
                }
                return prefix(root) + out.joinToString("/")
            }
            val beside = roots.filter { base.startsWith(prefix(it)) }.mapNotNull {
                join(it, base.removePrefix(prefix(it)).substringBeforeLast('/', "") + "/" + rel)
            }
            return (beside + roots.mapNotNull { join(it, rel) }).distinct().toTypedArray()
        }

        // Synths: 0 is off; the others need their ROM folder in the data dir.
        private fun files(sub: String) = File(dataDir, sub).listFiles()?.filter { !it.name.startsWith(".") }?.sortedBy { it.name } ?: emptyList()

        @JvmStatic @Implementation
        fun synthAvailable(which: Int): Int = if (which == 0 || files(SYNTH_DIRS[which]).isNotEmpty()) 1 else 0

        @JvmStatic @Implementation
        fun synthName(which: Int): String = SYNTHS[which]

        /** Loading takes a while; a synth without its ROM fails with an error. */
        @JvmStatic @Implementation
        fun selectSynth(which: Int) {
            synth = 0; loading = 0; synthErr = ""
            when {
                which == 0 -> {}
                synthAvailable(which) == 0 -> synthErr = "NO ROM IN ${SYNTH_DIRS[which]}"
                else -> { loading = which; loadDone = SystemClock.uptimeMillis() + SYNTH_LOAD_MS }
            }
        }

        @JvmStatic @Implementation
        fun synthLoading(): Int {
            if (loading != 0 && SystemClock.uptimeMillis() >= loadDone) { synth = loading; loading = 0 }
            return loading
        }

        @JvmStatic @Implementation
        fun synthCurrent(): Int { synthLoading(); return synth }

        @JvmStatic @Implementation
        fun synthError(): String = synthErr

        /** MIDI bytes from the machine: its plain software sends none. */
        @JvmStatic @Implementation
        fun midiReceived(): Int = 0

        private fun soundfonts() = files("fluidsynth").filter { it.extension.lowercase() in setOf("sf2", "sf3") }
        @JvmStatic @Implementation fun soundfontCount(): Int = soundfonts().size
        @JvmStatic @Implementation fun soundfontName(index: Int): String = soundfonts()[index].name

        /** The CM-64's PCM card slot is there while the CM-64 is chosen; cards are its "card" files. */
        @JvmStatic @Implementation fun cm64CardSlot(): Int = if (synth == 3 || loading == 3) 1 else 0
        private fun cards() = files("cm64").filter { it.name.lowercase().contains("card") }
        @JvmStatic @Implementation fun cm64CardCount(): Int = cards().size
        @JvmStatic @Implementation fun cm64CardName(index: Int): String = cards()[index].name

        // Update checks.
        /** Due a day after the last check, or when the clock went back. */
        @JvmStatic @Implementation
        fun updateDue(nowS: Long, checkedAtS: Long): Boolean = nowS - checkedAtS >= 86400 || nowS < checkedAtS

        /** latest.json: {"versions": {"android": "0.1.5"}, "page": "https://…"}. */
        @JvmStatic @Implementation
        fun updateLatestFor(json: String, platform: String): String =
            runCatching { JSONObject(json).getJSONObject("versions").optString(platform) }.getOrDefault("")

        @JvmStatic @Implementation
        fun updatePageUrl(json: String): String = runCatching { JSONObject(json).optString("page") }.getOrDefault("")

        @JvmStatic @Implementation
        fun updateShouldNotify(installed: String, latest: String, dismissed: String): Boolean =
            latest != dismissed && compareVersions(latest, installed) > 0

        private fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        @JvmStatic @Implementation
        fun updateResultMessage(installed: String, latest: String, japanese: Boolean, reason: String): String = when {
            reason.isNotEmpty() -> if (japanese) "更新を確認できませんでした（$reason）。" else "Could not check for updates ($reason)."
            latest.isEmpty() -> if (japanese) "この機種向けの版がありません。" else "No version for this device."
            else -> if (japanese) "最新の版です（$installed）。" else "You have the latest version ($installed)."
        }
    }
}
