package tokyo.studio_r.pi68k

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.nio.file.Files

/** Documents picked or handed over, opened so that the core can use them by path. */
object FileAccess {

    /** The document's display name; the uri's last segment when the provider gives none. */
    fun displayName(context: Context, uri: Uri): String =
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')

    /**
     * Opens the document in [mode] and links it from the cache dir under [dir], named by its
     * display name so the core sees the extension; null when it cannot be opened.
     */
    fun open(context: Context, uri: Uri, mode: String, dir: String): OpenedFile? {
        val name = displayName(context, uri)
        val pfd = runCatching { context.contentResolver.openFileDescriptor(uri, mode) }.getOrNull() ?: return null
        return try {
            val link = File(File(context.cacheDir, dir).apply { mkdirs() }, name)
            link.delete()
            Files.createSymbolicLink(link.toPath(), File("/proc/self/fd/${pfd.fd}").toPath())
            OpenedFile(pfd, link.path, name, link)
        } catch (e: Exception) {
            pfd.close()
            null
        }
    }
}
