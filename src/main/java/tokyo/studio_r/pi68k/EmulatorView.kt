package tokyo.studio_r.pi68k

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.Choreographer
import android.view.View
import java.nio.ShortBuffer

/**
 * The emulator picture. While attached it takes each new frame from the core on every display
 * frame and draws it scaled into [picture]. A frame's header is width, height and aspect x1000.
 */
class EmulatorView(context: Context) : View(context), Choreographer.FrameCallback {

    /** Called when the core's picture aspect changes. */
    var onAspect: (() -> Unit)? = null

    /** Where the picture is drawn, set by the layout. */
    var picture = Box(0, 0, 0, 0)
        set(value) { field = value; invalidate() }

    /** Width over height times 1000 of the core's picture; 0 until the first frame. */
    var aspect = 0
        private set

    // RGB565, as the core writes it; width * height stays within its size.
    private val pixels = ShortArray(480000)
    private var bitmap: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val target = Rect()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onDetachedFromWindow() {
        Choreographer.getInstance().removeFrameCallback(this)
        super.onDetachedFromWindow()
    }

    override fun doFrame(frameTimeNanos: Long) {
        Native.takeFrame(pixels)?.let { header ->
            val (w, h) = header[0] to header[1]
            val bmp = bitmap?.takeIf { it.width == w && it.height == h }
                ?: Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565).also { bitmap = it }
            bmp.copyPixelsFromBuffer(ShortBuffer.wrap(pixels, 0, w * h))
            invalidate()
            if (header[2] != aspect) {
                aspect = header[2]
                onAspect?.invoke()
            }
        }
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onDraw(canvas: Canvas) {
        val bmp = bitmap ?: return
        val p = picture
        target.set(p.x, p.y, p.x + p.w, p.y + p.h)
        canvas.drawBitmap(bmp, null, target, paint)
    }
}
