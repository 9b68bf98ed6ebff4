package tokyo.studio_r.pi68k

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowToast

class InputTest : AppTest() {
    @Test fun onScreenPadDrivesTheJoypadAndIsToggledAndKept() {
        roms()
        start()
        val pad = find<PadView>()
        val density = app.resources.displayMetrics.density
        // A sits 48dp from the right edge, 20dp above the middle.
        tap(pad, MotionEvent.ACTION_DOWN, pad.width - 48 * density, pad.height / 2f - 20 * density)
        assertEquals(Native.PAD_A, ShadowNative.joypad[0])
        tap(pad, MotionEvent.ACTION_UP, pad.width - 48 * density, pad.height / 2f - 20 * density)
        assertEquals(0, ShadowNative.joypad[0])
        menu("PAD")
        assertEquals(View.GONE, pad.visibility)
        restart()
        assertEquals(View.GONE, find<PadView>().visibility)
    }

    @Test fun keyboardTextStripAndHardwareKeysReachTheCore() {
        roms()
        start()
        val strip = find<KeyStrip>()
        val input = find<KeyInputView>()
        val ime = shadowOf(app.getSystemService(InputMethodManager::class.java))
        menu("KEYBOARD")
        assertEquals(View.VISIBLE, strip.visibility)
        assertTrue(ime.isSoftInputVisible)
        val connection = input.onCreateInputConnection(EditorInfo())
        connection.commitText("Hi!", 1)
        assertEquals("Hi!", ShadowNative.typed.toString())

        val shift = views(strip).filterIsInstance<TextView>().first { it.text == "SHIFT" }
        tap(shift, MotionEvent.ACTION_DOWN); tap(shift, MotionEvent.ACTION_UP)
        assertTrue(0x70 in ShadowNative.keys)
        connection.commitText("a", 1)
        assertFalse(0x70 in ShadowNative.keys)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertEquals(setOf(0x04), ShadowNative.hidKeys)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        assertEquals(emptySet<Int>(), ShadowNative.hidKeys)

        tap(shift, MotionEvent.ACTION_DOWN); tap(shift, MotionEvent.ACTION_UP)
        menu("KEYBOARD")
        assertEquals(View.GONE, strip.visibility)
        assertFalse(ime.isSoftInputVisible)
        assertFalse(0x70 in ShadowNative.keys)
    }

    @Test fun keyStripLatchesOneKeyAndChordsRelease() {
        val strip = KeyStrip(app)
        fun key(label: String, vararg actions: Int) {
            val v = views(strip).filterIsInstance<TextView>().first { it.text == label }
            actions.forEach { tap(v, it) }
        }
        val (down, up) = MotionEvent.ACTION_DOWN to MotionEvent.ACTION_UP
        key("CTRL", down, up)
        assertTrue(0x71 in ShadowNative.keys)
        key("CTRL", down, up)
        assertFalse(0x71 in ShadowNative.keys)

        key("SHIFT", down)
        key("ESC", down, up)
        key("SHIFT", up)
        assertFalse(0x70 in ShadowNative.keys)

        key("SHIFT", down, up)
        key("TAB", down)
        assertEquals(setOf(0x70, 0x10), ShadowNative.keys)
        key("TAB", up)
        assertEquals(emptySet<Int>(), ShadowNative.keys)
    }

    @Test fun controllersDriveThePadAndSwitchTheMode() {
        roms()
        val device = InputDeviceBuilder.newBuilder().setId(7).setName("Pad X")
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        shadowOf(app.getSystemService(android.hardware.input.InputManager::class.java)).addInputDevice(device)
        start()
        assertEquals(View.GONE, find<PadView>().visibility)
        fun button(code: Int, action: Int) = activity.dispatchKeyEvent(
            KeyEvent(0, 0, action, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD))
        button(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN)
        assertEquals(Native.PAD_A, ShadowNative.padBits[0])
        button(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP)
        assertEquals(0, ShadowNative.padBits[0])

        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, -1f); setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.8f) }
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0))
        assertEquals(Native.PAD_LEFT, ShadowNative.padBits[0])
        assertEquals(0.8f, ShadowNative.axes["0.trigger1"])

        button(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.ACTION_DOWN)
        button(KeyEvent.KEYCODE_BUTTON_START, KeyEvent.ACTION_DOWN)
        assertEquals("KEYBOARD", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowNative.mode)
        menu("SETTINGS")
        assertTrue(shows("PORT 1: Pad X"))
        assertTrue(texts().dropWhile { it != "MODE" }[1] == "KEYBOARD")
    }
}
