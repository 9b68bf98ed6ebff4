package tokyo.studio_r.pi68k

import org.junit.Assert.assertEquals
import org.junit.Test

/** The layout and pad rules that the emulator screen rests on. */
class RulesTest {
    @Test fun pictureRectFitsKeepsAspectAndRounds() {
        val none = Insets(0, 0, 0, 0)
        // No aspect yet: 4:3.
        assertEquals(Box(0, 0, 1000, 750), Layout.pictureRect(1000, 2000, none, 0, true))
        // Portrait: full width from the top-left of the insets.
        assertEquals(Box(10, 20, 980, 490), Layout.pictureRect(1000, 2000, Insets(10, 20, 10, 0), 2000, true))
        // Landscape, wide area: full height, centred; 1001 * 1333 / 1000 = 1334.3 rounds down.
        assertEquals(Box(333, 0, 1334, 1001), Layout.pictureRect(2000, 1001, none, 1333, false))
        // Landscape, tall area: full width, centred vertically; the odd pixel goes to the bottom.
        assertEquals(Box(0, 25, 300, 150), Layout.pictureRect(300, 201, none, 2000, false))
    }

    @Test fun padDirectionHasADeadZoneAndEightWays() {
        assertEquals(0, PadView.direction(10f, 0f, 100f))
        assertEquals(Native.PAD_RIGHT, PadView.direction(90f, 0f, 100f))
        assertEquals(Native.PAD_UP or Native.PAD_RIGHT, PadView.direction(50f, -50f, 100f))
        assertEquals(Native.PAD_DOWN or Native.PAD_LEFT, PadView.direction(-50f, 50f, 100f))
        assertEquals(Native.PAD_UP, PadView.direction(5f, -90f, 100f))
    }
}
