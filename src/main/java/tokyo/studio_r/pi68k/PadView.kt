/*
 * Draws an on-screen joypad, with a cross-shaped direction pad on the left and round A and B
 * buttons on the right, and turns touches on it into a button mask. Each pointer that lands on a
 * control is kept in owners with its last position. After every touch event, update rebuilds the
 * mask from all owners, sends it to Native.joypad only when it changed, and redraws. onDraw paints
 * the pressed cells from the buttons field.
 */
package tokyo.studio_r.pi68k

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

// Joypad bits: 0 up, 1 down, 2 left, 3 right, 4 A, 5 B.

class PadView(context: Context) : View(context) {

    /** Dims the pad while set. */
    var overlaid = false
        set(value) {
            field = value
            alpha = if (value) 0.35f else 1f
        }

    private val density = resources.displayMetrics.density
    private fun px(dp: Float) = dp * density
    private var buttons = 0
    /**
     * A pointer keeps the part it first landed on for its whole drag, even after leaving that
     * part's circle; pointers that landed elsewhere are ignored.
     */
    private val owners = HashMap<Int, Owner>()   // pointer id -> what it is dragging

    private enum class Part { DPAD, A, B }
    private class Owner(val part: Part, var x: Float, var y: Float)

    // Geometry, recomputed from the view size on each use.
    private val padX get() = px(PAD_DP / 2 + 16)
    private val midY get() = height / 2f
    private val aX get() = width - px(BUTTON_DP / 2 + 16)
    private val aY get() = midY - px(20f)
    private val bX get() = width - px(124f)
    private val bY get() = midY + px(20f)

    private fun partAt(x: Float, y: Float): Part? {
        // The d-pad is tested first and hits anywhere within its 70dp radius, a circle around the
        // cross; A and B answer within 40dp, wider than their drawn 32dp radius, and their hit
        // circles, about 86dp apart, do not overlap.
        if (hypot(x - padX, y - midY) <= px(PAD_DP / 2)) return Part.DPAD
        val r = px(40f)
        return when {
            hypot(x - aX, y - aY) <= r -> Part.A
            hypot(x - bX, y - bY) <= r -> Part.B
            else -> null
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val i = e.actionIndex
        val id = e.getPointerId(i)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // A later finger off the controls is still consumed but is never tracked.
                val part = partAt(e.getX(i), e.getY(i)) ?: run {
                    // A first touch outside the controls is not taken.
                    if (e.actionMasked == MotionEvent.ACTION_DOWN) return false
                    return@run null
                }
                if (part != null) owners[id] = Owner(part, e.getX(i), e.getY(i))
            }
            MotionEvent.ACTION_MOVE -> {
                for (j in 0 until e.pointerCount) {
                    owners[e.getPointerId(j)]?.let { it.x = e.getX(j); it.y = e.getY(j) }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                // Cancel drops every pointer at once; an up removes only the pointer that left.
                if (e.actionMasked == MotionEvent.ACTION_CANCEL) owners.clear()
                else owners.remove(id)
            }
            else -> {}
        }
        // This runs after every event, even ones that change nothing, because update itself
        // filters out unchanged masks.
        update()
        return true
    }

    /** Let go of everything. */
    fun release() { owners.clear(); update() }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Hiding the view clears the held pointers, so no bit stays set while the pad cannot be
        // touched.
        if (visibility != VISIBLE) release()
    }

    private fun update() {
        var b = 0
        for (o in owners.values) b = b or when (o.part) {
            Part.A -> Native.PAD_A
            Part.B -> Native.PAD_B
            // Direction of the finger from the pad centre.
            Part.DPAD -> direction(o.x - padX, o.y - midY, px(PAD_DP / 2))
        }
        // Skipping equal masks spares the native call and the redraw on moves that stay within the
        // same direction.
        if (b == buttons) return
        buttons = b
        Native.joypad(0, b)
        invalidate()
    }

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.argb(178, 255, 255, 255)
        strokeWidth = px(2f)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(64, 255, 255, 255) }
    private val pressed = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(153, 255, 255, 255) }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(178, 255, 255, 255)
        textSize = px(22f)
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    override fun onDraw(canvas: Canvas) {
        // D-pad cross: the vertical bar, then the left and right arms.
        val s = px(PAD_DP)
        // Each arm is one third of the pad size, so at 140dp the cross is three cells of about
        // 46.7dp.
        val t = s / 3
        val left = padX - s / 2; val top = midY - s / 2
        canvas.drawRect(padX - t / 2, top, padX + t / 2, top + s, fill)
        canvas.drawRect(left, midY - t / 2, padX - t / 2, midY + t / 2, fill)
        canvas.drawRect(padX + t / 2, midY - t / 2, left + s, midY + t / 2, fill)
        // The pressed cell on top of it.
        val cells = listOf(
            Native.PAD_UP to floatArrayOf(padX - t / 2, top, padX + t / 2, top + t),
            Native.PAD_DOWN to floatArrayOf(padX - t / 2, top + s - t, padX + t / 2, top + s),
            Native.PAD_LEFT to floatArrayOf(left, midY - t / 2, left + t, midY + t / 2),
            Native.PAD_RIGHT to floatArrayOf(left + s - t, midY - t / 2, left + s, midY + t / 2),
        )
        for ((bit, f) in cells) if (buttons and bit != 0)
            canvas.drawRect(f[0], f[1], f[2], f[3], pressed)
        canvas.drawRect(padX - t / 2, top, padX + t / 2, top + s, line)
        canvas.drawRect(left, midY - t / 2, left + s, midY + t / 2, line)
        // A and B.
        val r = px(BUTTON_DP / 2)
        for ((x, y, bit, name) in listOf(
            Quad(bX, bY, Native.PAD_B, "B"),
            Quad(aX, aY, Native.PAD_A, "A"),
        )) {
            canvas.drawCircle(x, y, r, if (buttons and bit != 0) pressed else fill)
            canvas.drawCircle(x, y, r, line)
            canvas.drawText(name, x, y - (label.ascent() + label.descent()) / 2, label)
        }
    }

    private data class Quad(val x: Float, val y: Float, val bit: Int, val title: String)

    companion object {
        const val PAD_DP = 140f
        const val BUTTON_DP = 64f

        fun direction(dx: Float, dy: Float, radius: Float): Int {
            // Inside 15% of the radius no direction is reported; with the 70dp pad radius that is
            // a 10.5dp dead zone.
            if (hypot(dx, dy) <= radius * 0.15f) return 0
            // Screen y grows down, so it is flipped: right 0, up pi/2, left pi, down -pi/2.
            val octant = ((atan2(-dy, dx) / (PI / 4)).roundToInt() + 8) % 8
            // Values combine the bits above, so 9 is right (8) plus up (1); dx 10, dy -10 gives
            // pi/4, octant 1, result 9, while straight down gives -pi/2, rounded -2, plus 8 mod 8
            // is 6, result 2.
            return intArrayOf(8, 9, 1, 5, 4, 6, 2, 10)[octant]   // R, RU, U, LU, L, LD, D, RD
        }
    }
}
