package tokyo.studio_r.pi68k

import android.view.MotionEvent
import android.view.View

/**
 * Forwards touches to [Native], with coordinates divided by [density].
 *
 * [accepts] is asked only at a stream's first DOWN; a rejected stream is
 * not consumed, so none of its events reach [Native].
 */
class TouchInput(
    private val density: Float,
    var accepts: (x: Float, y: Float) -> Boolean = { _, _ -> true },
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // eventTime is in milliseconds, so 1500 becomes 1.5 seconds.
        val ts = event.eventTime / 1000.0
        val i = event.actionIndex
        // A stream whose first DOWN is rejected is not consumed, so its later
        // events never arrive here.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            if (!accepts(event.x, event.y)) return false
            // At ACTION_DOWN only one pointer is down, so index 0 is used.
            Native.touchDown(event.getPointerId(0), event.x / density, event.y / density, ts); return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                Native.touchUp(event.getPointerId(i), ts)
            MotionEvent.ACTION_POINTER_DOWN ->
                Native.touchDown(event.getPointerId(i), event.getX(i) / density, event.getY(i) / density, ts)
            // Only the current positions are sent, not batched history samples.
            MotionEvent.ACTION_MOVE -> for (p in 0 until event.pointerCount)
                Native.touchMove(event.getPointerId(p), event.getX(p) / density, event.getY(p) / density, ts)
            // A cancel carries no pointer id and ends every pointer at once.
            MotionEvent.ACTION_CANCEL -> Native.touchCancel()
        }
        return true
    }

}
