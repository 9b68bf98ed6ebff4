package tokyo.studio_r.pi68k

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label lambda is one instance held in this object, so every composition reuses it.
 */
internal object ComposableSingletonsSettingsKt {
    val `lambda$1978991743`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "−")
        }

    val `lambda$1844954294`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "+")
        }

    val `lambda$-1346745637`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "IPL/CG/SCSI ROM…")
        }

    val `lambda$-1480525193`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "RESET")
        }

    val `lambda$-315602251`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "NMI RESET")
        }

    /**
     * Same text as the earlier RESET label but a separate instance; changing one leaves the other.
     */
    val `lambda$-181564802`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "RESET")
        }

    /**
     * The two CHOOSE… and two FOLDER… entries are also separate instances with equal text.
     */
    val `lambda$1702968388`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "CHOOSE…")
        }

    val `lambda$779968851`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "CHOOSE…")
        }

    val `lambda$1526946208`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "REMOVE")
        }

    val `lambda$700720803`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "ADD FOLDER…")
        }

    val `lambda$-1132463336`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "FOLDER…")
        }

    val `lambda$-289456457`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "FOLDER…")
        }

    val `lambda$-155419008`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "SOUNDFONTS…")
        }

    /**
     * No RowScope receiver, unlike the rest, so it fits a slot taking a plain composable.
     */
    val `lambda$440671211`: (@Composable() () -> Unit) =
        {
            Text(text = "OTHER FILE…")
        }

    val `lambda$1709766983`: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "DONE")
        }
}
