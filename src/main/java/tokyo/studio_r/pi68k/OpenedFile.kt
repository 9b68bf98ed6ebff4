package tokyo.studio_r.pi68k

import android.os.ParcelFileDescriptor
import java.io.File

/**
 * An opened document: its descriptor, the path the emulator uses, its display name,
 * and a link file that is deleted on close.
 */
class OpenedFile(val pfd: ParcelFileDescriptor, val path: String, val name: String, private val link: File) {
    fun close() {
        // The link file is removed before the descriptor is closed. The result of delete() is not
        // checked.
        link.delete()
        pfd.close()
    }
}
