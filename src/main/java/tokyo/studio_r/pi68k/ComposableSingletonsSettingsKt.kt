/*
 * Collects fixed text labels as composable lambdas, each built once when the object is first used,
 * so every read returns the same instance. All but one take a RowScope receiver, matching
 * row-scoped slots such as button content.
 */
package tokyo.studio_r.pi68k

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsKt {
    val minusLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "−")
        }

    val plusLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "+")
        }

    val systemRomLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "IPL/CG/SCSI ROM…")
        }

    val resetLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "RESET")
        }

    val nmiResetLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "NMI RESET")
        }

    /**
     * Draws the same text as resetLabel, yet it is a separate lambda instance.
     */
    val otherResetLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "RESET")
        }

    val chooseLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "CHOOSE…")
        }

    /**
     * Same text as chooseLabel in its own lambda; folderLabel and otherFolderLabel pair up the
     * same way.
     */
    val otherChooseLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "CHOOSE…")
        }

    val removeLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "REMOVE")
        }

    val addFolderLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "ADD FOLDER…")
        }

    val folderLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "FOLDER…")
        }

    val otherFolderLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "FOLDER…")
        }

    val soundfontsLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "SOUNDFONTS…")
        }

    /**
     * Lacks the RowScope receiver, so it fits plain composable slots rather than row-scoped ones.
     */
    val otherFileLabel: (@Composable() () -> Unit) =
        {
            Text(text = "OTHER FILE…")
        }

    val doneLabel: (@Composable() RowScope.() -> Unit) =
        {
            Text(text = "DONE")
        }
}
