/*
 * Hosts the emulator on Android. onCreate first asks the native core to initialise from the files
 * directory. If a system ROM is reported missing, it shows a ROM import screen; otherwise it
 * applies persisted settings and opens any file passed in by an ACTION_VIEW intent. The view tree
 * is built in code: the emulator picture, an on-screen pad, a key strip, a hidden key-input view
 * and a menu button, and relayout positions them from cutout and IME insets. The ready flag sets
 * the order of events, since launches, controller dispatch and emulation start all wait until
 * settings are applied. Emulation runs only while the activity is visible and holds audio focus,
 * and a "selftest" extra replaces the whole UI with automated checks.
 */
package tokyo.studio_r.pi68k

import android.content.Intent
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {

    private lateinit var root: FrameLayout
    private lateinit var screen: EmulatorView
    private lateinit var pad: PadView
    private lateinit var strip: KeyStrip
    private lateinit var keyInput: KeyInputView
    private lateinit var menuButton: ImageButton

    private lateinit var audio: AudioManager
    private lateinit var game: GameInput
    /**
     * Set together in applySettings, so these stay null while a system ROM is missing.
     */
    private var games: GamesFolders? = null
    private var model: SettingsModel? = null
    private var disks: Disks? = null
    /**
     * Non-null exactly while the settings screen is open; back handling and key dispatch use it as
     * that flag.
     */
    private var settingsView: ComposeView? = null

    /**
     * Compose state, so the ROM screen recomposes when the import thread updates the missing name
     * or the log.
     */
    private val missingRom = mutableStateOf<String?>(null)
    private val importLog = mutableStateOf<List<String>>(emptyList())
    private var romScreen: ComposeView? = null

    /**
     * Becomes true only after applySettings has run; until then intents, controller events and
     * emulation start are ignored.
     */
    private var ready = false
    private var focus: AudioFocusRequest? = null
    /**
     * Tracks whether Native.start has been called without a matching Native.stop, so start and
     * stop are never issued twice.
     */
    private var running = false
    private var visible = false
    private var keyboardOn = false
    private var imeBottom = 0
    /**
     * Only the display-cutout insets; the IME inset is kept separately in imeBottom.
     */
    private var insets = Insets(0, 0, 0, 0)

    /**
     * Main-thread handler used for the one-second audio retry in startEmulation.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Registered as a field initialiser, so it exists before the activity starts; an empty
     * selection does nothing.
     */
    private val pickSystemRoms = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> if (uris.isNotEmpty()) importSystemRoms(uris) }

    /** The virtual pad's setting (PAD ON/OFF), defaulting on. */
    private var padWanted: Boolean
        get() = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("pad", true)
        set(v) {
            // Writing the preference also refreshes the pad's visibility at once.
            getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("pad", v).apply()
            updatePad()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns a description of what is missing, or null when every required ROM is present.
        val missing = Native.init(filesDir.path)

        // Automated checks, run instead of the UI.
        val testImage = intent.getStringExtra("selftest")
        // The self-test path returns before any view or controller field is set, which is why
        // onStart and onStop check the same extra first.
        if (testImage != null) {
            if (missing != null) {
                Log.i("Pi68K", "selftest: $missing missing in ${filesDir.path}")
                finishAffinity()
                return
            }
            SelfTest.run(this)
            return
        }

        audio = getSystemService(AudioManager::class.java)

        // The startup update check runs only on a fresh creation, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            UpdateCheck.start(this, SharedPrefs(getSharedPreferences("settings", MODE_PRIVATE)))
        }

        // Edge-to-edge: the display-cutout insets are applied by the root FrameLayout.
        @Suppress("DEPRECATION")
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // With decor fitting off, the insets reach the root listener below and are applied by
        // relayout instead of by the framework.
        window.setDecorFitsSystemWindows(false)

        root = FrameLayout(this).apply { setBackgroundColor(android.graphics.Color.BLACK) }
        screen = EmulatorView(this).apply {
            // Any aspect change repositions the picture rectangle.
            onAspect = { relayout() }
            // In landscape the view takes every touch; in portrait only
            // touches inside the picture count.
            setOnTouchListener(TouchInput(resources.displayMetrics.density) { x, y ->
                val pic = screen.picture
                // For example, in portrait with the picture at y 100 and height 600, a touch at y
                // 750 fails this test and is not taken as emulator input.
                val portrait = root.height > root.width
                !portrait || x >= pic.x && x < pic.x + pic.w && y >= pic.y && y < pic.y + pic.h
            })
        }
        root.addView(screen)

        pad = PadView(this)
        // Zero-size placeholder; relayout assigns the real width, height and margins.
        root.addView(pad, FrameLayout.LayoutParams(0, 0))

        strip = KeyStrip(this).apply { visibility = View.GONE }
        root.addView(strip, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(44), Gravity.BOTTOM))

        keyInput = KeyInputView(this, strip)
        // A 1×1 view that only serves to receive soft-keyboard and hardware key input.
        root.addView(keyInput, FrameLayout.LayoutParams(1, 1))

        // Physical controllers.
        game = GameInput(this) { updatePad() }
        // The mode is passed on to the settings model, if it exists yet, and confirmed with a
        // toast.
        game.onModeChange = { mode ->
            model?.noteMode(mode)
            Toast.makeText(this, if (mode != 0) "KEYBOARD" else "JOYSTICK", Toast.LENGTH_SHORT).show()
        }
        // Hardware keys reaching KeyInputView go to the controllers while
        // the settings screen is closed.
        keyInput.hardwareKey = { e -> settingsView == null && game.key(e) }

        // Cutout insets are read ignoring visibility so they stay fixed while the system bars hide
        // and show. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener { _, ins ->
            val cutout = ins.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
            insets = Insets(cutout.left, cutout.top, cutout.right, cutout.bottom)
            imeBottom = ins.getInsets(WindowInsets.Type.ime()).bottom
            relayout()
            ins
        }
        // Re-layout on every size change of the root.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> relayout() }

        menuButton = ImageButton(this).apply {
            setImageResource(android.R.drawable.ic_menu_more)
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            alpha = 0.6f
            setOnClickListener { showMenu(it) }
        }
        root.addView(menuButton, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.END))

        setContentView(root)
        hideSystemBars()

        // Back first closes the settings screen if it is open, and only finishes the activity
        // otherwise.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (settingsView != null) closeSettings() else finish()
            }
        })

        if (missing != null) {
            showRomScreen(missing)
        } else {
            ready = true
            applySettings()
        }
    }

    /**
     * Truncates: at density 2.75, dp(44) gives 121 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Applies persisted settings and launches whatever the file manager asked for. */
    private fun applySettings() {
        // Order matters: the model and disks are restored before launchFrom, which needs both plus
        // games.
        val prefs = SharedPrefs(getSharedPreferences("settings", MODE_PRIVATE))
        val model = SettingsModel(NativeCore, prefs).also { it.applyAtLaunch() }
        this.model = model
        val disks = Disks(this, prefs).also { it.restoreAll() }
        this.disks = disks
        games = GamesFolders(this, prefs)
        launchFrom(intent)
    }

    // Launches only once the settings have been applied.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent that arrives before ROMs are present is dropped; applySettings later reads
        // only the activity's original intent.
        if (ready) launchFrom(intent)
    }

    // Opens a disk image or an m3u list handed over by ACTION_VIEW.
    private fun launchFrom(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        // Clearing the action makes a second call with the same intent, such as from applySettings
        // after recreation, return at the first check.
        intent.action = null   // consumed: later calls must not launch it again
        val disks = this.disks ?: return
        val games = this.games ?: return
        val display = FileAccess.displayName(this, uri)

        var launched: List<String> = listOf(display)
        var sources: List<Uri> = listOf(uri)
        var m3uDiscs: List<Pair<String, Uri>> = emptyList()
        // Only content URIs are accepted; the display name is looked up first so the message can
        // show it.
        if (uri.scheme != "content") {
            say("cannot use $display"); return
        }
        // An m3u list is read as text and each entry is resolved through the games folders,
        // relative to the list's own URI.
        if (Native.isM3u(display)) {
            val text = runCatching {
                contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
            }.getOrNull() ?: return say("cannot use $display")
            val specs = Native.parseM3u(text).asList()
            launched = specs
            // Resolve all discs first: one missing folder aborts the launch.
            val discs = specs.map { games.open(uri, it) }
            // One unresolved entry aborts the whole launch before any disk is touched.
            if (discs.any { it == null }) {
                return say("GAMES FOLDERS\u306b\u3001\u3053\u306e\u30b2\u30fc\u30e0\u306e\u30d5\u30a9\u30eb\u30c0\u3092\u8db3\u3057\u3066\u304f\u3060\u3055\u3044")
            }
            sources = discs.filterNotNull()
            // Pairs each list entry with its resolved URI, in list order.
            m3uDiscs = specs.zip(sources)
        }
        // A null plan means the core rejected the names, and nothing is launched.
        val plan = Native.launchPlan(launched.toTypedArray())
            ?: return say("cannot use $display")
        // Disks.launch returns the name of an item it could not use, or null on success.
        disks.launch(launched, sources, plan, m3uDiscs)?.let {
            return say("cannot use $it")
        }
        // A successful launch closes settings so the game is visible.
        if (settingsView != null) closeSettings()
        model?.launched()
    }

    private fun say(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private fun showMenu(anchor: View) {
        PopupMenu(this, anchor).apply {
            menu.add("SETTINGS").setOnMenuItemClickListener { showSettings(); true }
            menu.add("CHECK FOR UPDATES").setOnMenuItemClickListener {
                UpdateCheck.start(this@MainActivity, SharedPrefs(getSharedPreferences("settings", MODE_PRIVATE)), true); true
            }
            menu.add("RESET").setOnMenuItemClickListener { Native.reset(); true }
            menu.add("NMI RESET").setOnMenuItemClickListener { Native.nmi(); true }
            menu.add("KEYBOARD").setOnMenuItemClickListener { toggleKeyboard(); true }
            // The setter persists the new value and updates the pad.
            menu.add("PAD").setOnMenuItemClickListener { padWanted = !padWanted; true }
        }.show()
    }

    // The Compose settings view is built fresh on each open.
    private fun showSettings() {
        val model = this.model ?: return
        val disks = this.disks ?: return
        // Only one settings view at a time; a second open request is ignored.
        if (settingsView != null) return
        val view = ComposeView(this).apply {
            setContent {
                SettingsScreen(
                    this@MainActivity, model, disks, games!!,
                    {
                        // The first two pads are labelled with the port they drive; any further
                        // ones get only their name.
                        GameInput.gamepads().mapIndexed { i, d ->
                            if (i < 2) "PORT ${i + 1}: ${d.name}" else d.name
                        }
                    },
                    { closeSettings() },
                )
            }
        }
        settingsView = view
        // If the soft keyboard is up, it is hidden so it does not cover the settings screen.
        if (imeBottom > 0) keyInput.hide()
        root.addView(view)
    }

    private fun closeSettings() {
        settingsView?.let { root.removeView(it) }
        settingsView = null
        // System bars may have been revealed while settings were open, so they are hidden again.
        hideSystemBars()
    }

    // No restart on configuration changes: just re-measure the screen rectangle.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        relayout()
    }

    private fun hideSystemBars() {
        window.insetsController?.apply {
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * Recomputes the screen rectangle and places the pad, the key strip and
     * the menu button. The strip's height acts as a bottom inset for the
     * picture. No-op until laid out.
     */
    private fun relayout() {
        // Does nothing on the self-test path, where screen is never set, and before the root's
        // first layout, when its width is 0.
        if (!::screen.isInitialized || root.width == 0) return
        val portrait = root.height > root.width
        // Example: at density 3 a visible strip adds 132 px, so a cutout bottom of 30 becomes 162
        // for the picture.
        val stripH = if (keyboardOn) dp(44) else 0   // zero height when hidden
        val innerInsets = if (stripH > 0)
            insets.copy(bottom = insets.bottom + stripH) else insets
        screen.picture = Layout.pictureRect(
            root.width, root.height, innerInsets, screen.aspect, portrait)

        val padH = dp(160)
        val pic = screen.picture
        val lp = pad.layoutParams as FrameLayout.LayoutParams
        lp.width = root.width - insets.left - insets.right
        lp.height = padH
        lp.leftMargin = insets.left
        if (portrait) {
            // Centred in the gap below the picture.
            val top = pic.y + pic.h
            // Example at density 3: root height 2400 and a picture ending at 1000 with no insets
            // give a gap of 1400. The 480-px pad then sits at 1000 + (1400 − 480) / 2 = 1460. When
            // the gap is smaller than the pad, it starts right below the picture.
            val gap = root.height - maxOf(insets.bottom, imeBottom) - stripH - top
            lp.topMargin = top + maxOf(gap - padH, 0) / 2
        } else {
            // Along the bottom, above the insets and the strip.
            lp.topMargin = root.height - maxOf(insets.bottom, imeBottom) - stripH - padH
        }
        pad.layoutParams = lp
        // Overlaid on the picture in landscape only.
        pad.overlaid = !portrait

        val slp = strip.layoutParams as FrameLayout.LayoutParams
        // The strip rests on whichever is higher, the cutout inset or the soft keyboard.
        slp.bottomMargin = maxOf(insets.bottom, imeBottom)
        strip.layoutParams = slp

        val mlp = menuButton.layoutParams as FrameLayout.LayoutParams
        mlp.topMargin = insets.top
        mlp.rightMargin = insets.right
        menuButton.layoutParams = mlp
    }

    private fun updatePad() {
        // The on-screen pad appears only when it is wanted and no physical controller is counted.
        pad.visibility = if (padWanted && game.count == 0) View.VISIBLE else View.GONE
    }

    private fun toggleKeyboard() {
        keyboardOn = !keyboardOn
        // Showing the strip also brings up the soft keyboard through keyInput.
        strip.visibility = if (keyboardOn) View.VISIBLE else View.GONE
        if (keyboardOn) keyInput.show() else {
            keyInput.hide()
            strip.releaseLatches()   // hiding must not leave latched keys
        }
        relayout()                   // the strip's height enters the box
    }

    // Hardware events go to the controllers first, except while the
    // settings screen is open.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        (ready && settingsView == null && ::game.isInitialized && game.key(event)) || super.dispatchKeyEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        (ready && settingsView == null && ::game.isInitialized && game.motion(event)) || super.dispatchGenericMotionEvent(event)

    override fun onStart() {
        super.onStart()
        // The self-test path never set up controllers or views, so the rest must not run.
        if (intent.getStringExtra("selftest") != null) return
        visible = true
        hideSystemBars()
        game.start()
        updatePad()
        // Emulation starts here only once settings are applied; otherwise importSystemRoms starts
        // it after a successful import.
        if (ready) startEmulation()
    }

    override fun onDestroy() {
        // Releases what UpdateCheck holds, on every destroy.
        UpdateCheck.close()
        super.onDestroy()
    }

    override fun onStop() {
        if (intent.getStringExtra("selftest") != null) return super.onStop()
        visible = false
        game.stop()
        // Controller keys, pad and touches are released first so no input stays held while
        // emulation is stopped.
        game.releaseAll()
        pad.release()
        Native.touchCancel()
        stopEmulation()
        focus?.let { audio.abandonAudioFocusRequest(it) }
        // Cleared so the next startEmulation requests focus again.
        focus = null
        super.onStop()
    }

    private fun startEmulation() {
        // Never starts twice, and never while the activity is hidden.
        if (running || !visible) return
        // Focus is held at most once per visible period; a granted request is kept for the listener
        // and for abandonment in onStop.
        if (focus == null) {
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setOnAudioFocusChangeListener { change ->
                    when (change) {
                        // Losing focus, even briefly, stops emulation; regaining it restarts it
                        // through the same visibility guard.
                        AudioManager.AUDIOFOCUS_LOSS,
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> stopEmulation()
                        AudioManager.AUDIOFOCUS_GAIN -> startEmulation()
                    }
                }
                .build()
            // Denied focus (a call, say) leaves emulation stopped; the next start asks again.
            if (audio.requestAudioFocus(req) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return
            focus = req
        }
        Native.start()
        running = true
        // Audio did not come up: stop and retry in a second.
        if (Native.audioRunning() == 0) {
            stopEmulation()
            handler.postDelayed({ if (ready && visible) startEmulation() }, 1000)
        }
    }

    private fun stopEmulation() {
        if (!running) return
        // Paired with Native.start; running guards against calling it twice.
        Native.stop()
        running = false
    }

    // Shown while a system ROM is missing; lets the user pick the ROM files.
    private fun showRomScreen(missing: String) {
        // Stored in Compose state so the heading follows later re-checks.
        missingRom.value = missing
        val view = ComposeView(this).apply {
            setContent {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("ROM NEEDED: ${missingRom.value.orEmpty()}", color = Color.White)
                    Text(
                        "Choose iplrom.dat and cgrom.dat (and scsiexrom.dat if you use SCSI).",
                        color = Color.Gray,
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                    // Any file type is offered, because the ROM files are picked by name rather
                    // than by MIME type.
                    Button(onClick = { pickSystemRoms.launch(arrayOf("*/*")) }) { Text("ROMを選択") }
                    importLog.value.forEach { Text(it, color = Color.Gray) }
                }
            }
        }
        romScreen = view
        root.addView(view)
    }

    private fun importSystemRoms(uris: List<Uri>) {
        importLog.value = listOf("IMPORTING…")
        // The import runs on a background thread; its results and the re-check are applied on the
        // UI thread.
        thread {
            val results = RomImport.importSystem(this, uris)
            runOnUiThread {
                importLog.value = results
                // Asks the core again, so the screen either names the next missing item or is
                // dismissed.
                val stillMissing = Native.init(filesDir.path)
                missingRom.value = stillMissing
                if (stillMissing == null) {     // all present: enter the game loop
                    romScreen?.let { root.removeView(it) }
                    romScreen = null
                    ready = true
                    // ready is set before applySettings, so new intents and key dispatch are
                    // accepted from then on. startEmulation still returns early if the activity is
                    // not visible.
                    applySettings()
                    startEmulation()
                }
            }
        }
    }
}
