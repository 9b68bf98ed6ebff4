package tokyo.studio_r.pi68k

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Modifier / special-key strip: a scrolling row of X68000 keys that a soft keyboard does not
 * offer. SHIFT and CTRL latch: tap one alone and it is highlighted and held down until the next
 * non-modifier key is released.
 *
 * These go through x68kKey() directly, not the layout table, because the point is to reach keys
 * the current layout may not produce.
 */
@SuppressLint("ClickableViewAccessibility")
class KeyStrip(context: Context) : HorizontalScrollView(context) {

    /**
     * Keyed by X68000 code so highlight() can find a key's view; codes in KEYS must be unique or a
     * later view replaces an earlier one.
     */
    private val views = HashMap<Int, TextView>()
    private val latched = HashSet<Int>()   // modifiers currently held because of a latch
    private val holding = HashSet<Int>()   // modifiers held while being touched
    private var used = false               // a non-modifier was pressed since the last modifier went down

    init {
        val dp = resources.displayMetrics.density
        setBackgroundColor(Color.rgb(0x1F, 0x1F, 0x1F))
        isHorizontalScrollBarEnabled = false

        val row = LinearLayout(context)
        row.setPadding((6 * dp).toInt(), (5 * dp).toInt(), (6 * dp).toInt(), (5 * dp).toInt())
        for ((label, code) in KEYS) {
            val v = TextView(context).apply {
                text = label
                setTextColor(Color.WHITE)
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding((10 * dp).toInt(), 0, (10 * dp).toInt(), 0)
                setBackgroundColor(NORMAL)
                // Returning true consumes ACTION_DOWN, so this view also receives the matching UP
                // or CANCEL. MOVE is ignored, so sliding off a key keeps it down until the finger
                // lifts.
                setOnTouchListener { _, e ->
                    when (e.actionMasked) {
                        MotionEvent.ACTION_DOWN -> down(code)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> up(code)
                    }
                    true
                }
            }
            row.addView(v, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (34 * dp).toInt()).apply {
                marginEnd = (6 * dp).toInt()
            })
            views[code] = v
        }
        addView(row)
    }

    private fun down(code: Int) {
        if (code in MODIFIERS) {
            // A latched modifier is released by tapping it again.
            if (latched.remove(code)) {
                Native.x68kKey(code, 0)
                highlight(code, false)
                return
            }
            holding.add(code)
            // A single flag is shared by SHIFT and CTRL, so pressing either modifier restarts the
            // chord check for both.
            used = false
        } else {
            // A non-modifier key is sent straight through and released on its own UP.
            used = true   // a real key pressed while any modifier is held makes it a chord
        }
        Native.x68kKey(code, 1)
    }

    private fun up(code: Int) {
        if (code in MODIFIERS) {
            // A tap that released a latch never reached holding, so its UP is dropped here rather
            // than latching the key again.
            if (!holding.remove(code)) return
            if (used) {
                // Used as a chord modifier: released on its own.
                Native.x68kKey(code, 0)
            } else {
                // Tapped alone: latched, stays down.
                latched.add(code)
                highlight(code, true)
            }
        } else {
            Native.x68kKey(code, 0)
            // A latch covers exactly one following key: it is released once that key goes up.
            releaseLatches()
        }
    }

    /** Let go of every latched modifier (after a non-modifier, or on demand). */
    fun releaseLatches() {
        // Release events are sent before clearing, and the clear comes after the loop because a
        // set cannot be changed while it is being iterated.
        for (code in latched) {
            Native.x68kKey(code, 0)
            highlight(code, false)
        }
        latched.clear()
    }

    private fun highlight(code: Int, on: Boolean) =
        views[code]?.setBackgroundColor(if (on) LATCHED else NORMAL)

    companion object {
        // (label, X68000 key code). Codes are X68000 key codes, not Android keycodes.
        private val KEYS = listOf(
            "ESC" to 0x01,
            "TAB" to 0x10,
            "CTRL" to 0x71,
            "SHIFT" to 0x70,
            "\u2190" to 0x3B,
            "\u2191" to 0x3C,
            "\u2192" to 0x3D,
            "\u2193" to 0x3E,
            "F1" to 0x63, "F2" to 0x64, "F3" to 0x65, "F4" to 0x66, "F5" to 0x67,
            "F6" to 0x68, "F7" to 0x69, "F8" to 0x6A, "F9" to 0x6B, "F10" to 0x6C,
            "HOME" to 0x36,
            "DEL" to 0x37,
            "INS" to 0x5E,
            "UNDO" to 0x3A,
            "CLR" to 0x3F,
            "ROLL UP" to 0x38,
            "ROLL DOWN" to 0x39,
            "XF1" to 0x55, "XF2" to 0x56, "XF3" to 0x57, "XF4" to 0x58, "XF5" to 0x59,
            "BREAK" to 0x61,
            "COPY" to 0x62,
            "HELP" to 0x54,
            "OPT.1" to 0x72, "OPT.2" to 0x73,
            "ひらがな" to 0x5F, "全角" to 0x60, "かな" to 0x5A, "ローマ字" to 0x5B,
        )

        // These must equal the codes given to CTRL and SHIFT in KEYS, or those keys act as plain
        // keys.
        private val MODIFIERS = setOf(0x70, 0x71)   // SHIFT, CTRL

        // ARGB literals above Int.MAX_VALUE are Long; toInt() wraps them to the signed Int that
        // Android colours use.
        private const val NORMAL = 0xFF3A3A3C.toInt()
        private const val LATCHED = 0xFF0A84FF.toInt()
    }
}
