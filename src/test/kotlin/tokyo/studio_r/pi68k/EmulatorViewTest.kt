package tokyo.studio_r.pi68k

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.media.AudioManager

class EmulatorViewTest : AppTest() {
    private fun pixel(v: View, x: Int, y: Int): Int {
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        return bmp.getPixel(x, y)
    }

    private fun expected(root: View, portrait: Boolean) =
        Layout.pictureRect(root.width, root.height, Insets(0, 0, 0, 0), ShadowNative.FRAME_ASPECT, portrait)

    @Test fun framesAreDrawnInThePictureWhileVisible() {
        roms()
        start()
        run(500)
        val screen = find<EmulatorView>()
        val root = screen.parent as FrameLayout
        assertEquals(ShadowNative.FRAME_ASPECT, screen.aspect)
        assertEquals(expected(root, true), screen.picture)
        val pic = screen.picture
        assertNotEquals(0, pixel(screen, pic.x + pic.w / 2, pic.y + pic.h / 2))
        assertEquals(0, pixel(screen, pic.x + pic.w / 2, pic.y + pic.h + 5))
        assertTrue(ShadowNative.runningSince >= 0)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.lastAudioFocusRequest.durationHint)

        controller.pause().stop()
        assertEquals(-1L, ShadowNative.runningSince)
        // Shown during a call, which holds audio focus: emulation waits for the next start.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        controller.start()
        assertEquals(-1L, ShadowNative.runningSince)
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        controller.stop().start()
        assertTrue(ShadowNative.runningSince >= 0)

        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land")
        restart()
        run(500)
        val wide = find<EmulatorView>()
        assertEquals(expected(wide.parent as View, false), wide.picture)
        assertTrue(wide.picture.x > 0)
    }

    @Test fun inPortraitOnlyTouchesOnThePictureReachTheCore() {
        roms()
        start()
        val screen = find<EmulatorView>()
        val pic = screen.picture
        val density = app.resources.displayMetrics.density
        fun touch(action: Int, y: Float) = tap(screen, action, pic.x + 10f, y)
        touch(MotionEvent.ACTION_DOWN, pic.y + pic.h - 1f)
        assertEquals((pic.x + 10f) / density to (pic.y + pic.h - 1f) / density, ShadowNative.pointers[0])
        touch(MotionEvent.ACTION_UP, pic.y + pic.h - 1f)
        assertTrue(ShadowNative.pointers.isEmpty())
        touch(MotionEvent.ACTION_DOWN, pic.y + pic.h + 1f)
        assertTrue(ShadowNative.pointers.isEmpty())
    }
}
