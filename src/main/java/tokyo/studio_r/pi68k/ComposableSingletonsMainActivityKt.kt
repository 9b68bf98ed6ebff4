/*
 * Keeps one composable lambda, created once, that draws a fixed ROM label in a row-scoped slot.
 */
package tokyo.studio_r.pi68k

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt {
    val romButtonLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "IPL/CG/SCSI ROM…")
        }
}
