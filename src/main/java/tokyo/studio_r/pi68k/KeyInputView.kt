package tokyo.studio_r.pi68k

import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

/**
 * Receives soft-keyboard and hardware key input for the core. Typed text goes through
 * [Native.typeChar]; keys through [Native.androidKeyToHid] and [Native.hidKey]. A typed key ends
 * a modifier latched on the [strip].
 */
class KeyInputView(context: Context, private val strip: KeyStrip) : View(context) {

    /** Offered each hardware key first; true when it took the key. */
    var hardwareKey: (KeyEvent) -> Boolean = { false }

    private val imm = context.getSystemService(InputMethodManager::class.java)

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun show() {
        requestFocus()
        imm.showSoftInput(this, 0)
    }

    fun hide() {
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                for (ch in text) {
                    Native.typeChar(ch.code)
                    strip.releaseLatches()
                }
                return true
            }

            // Delete comes as text removal from some keyboards: send it as the key.
            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                repeat(beforeLength) {
                    sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                }
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = key(event, 1) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = key(event, 0) || super.onKeyUp(keyCode, event)

    private fun key(event: KeyEvent, down: Int): Boolean {
        if (hardwareKey(event)) return true
        val usage = Native.androidKeyToHid(event.keyCode)
        if (usage == 0) return false
        if (event.repeatCount == 0) Native.hidKey(usage, down)
        // HID usages 0xE0..0xE7 are the modifiers, which do not end a latch.
        if (down == 0 && usage !in 0xE0..0xE7) strip.releaseLatches()
        return true
    }
}
