package tokyo.studio_r.pi68k

/** Where the picture goes within the view, accounting for insets. */
object Layout {
    fun pictureRect(viewW: Int, viewH: Int, insets: Insets, aspectX1000: Int, portrait: Boolean): Box {
        // Width over height times 1000, so 1333 is about 4:3 and is used whenever the value is
        // zero or negative.
        val aspect = if (aspectX1000 > 0) aspectX1000 else 1333   // 1000 = square
        val areaW = viewW - insets.left - insets.right
        val areaH = viewH - insets.top - insets.bottom
        if (portrait) {
            // Full width, pinned to the top-left of the area.
            val h = ((areaW.toLong() * 1000 + aspect / 2) / aspect).toInt()
            return Box(insets.left, insets.top, areaW, h)
        }
        val w: Int
        val h: Int
        // Fit the picture inside the area, preserving aspect, rounding to nearest.
        if (areaW.toLong() * 1000 >= areaH.toLong() * aspect) {
            h = areaH
            w = ((h.toLong() * aspect + 500) / 1000).toInt()
        } else {
            w = areaW
            h = ((w.toLong() * 1000 + aspect / 2) / aspect).toInt()
        }
        // Centres the picture in the area; an odd leftover pixel goes to the right or bottom.
        return Box(insets.left + (areaW - w) / 2, insets.top + (areaH - h) / 2, w, h)
    }
}

/** Insets in pixels, one per edge. */
data class Insets(val left: Int, val top: Int, val right: Int, val bottom: Int)

/** A rectangle in pixels: its top-left corner, width and height. */
data class Box(val x: Int, val y: Int, val w: Int, val h: Int)
