/*
 * Brings user-picked documents into the app's files directory through native import calls and
 * turns each uri into one line of text for the user. System ROMs go through
 * Native.importSystemRom; other files go through Native.importFile. Document trees are walked
 * recursively so every file inside them is imported the same way. Each opened source is closed in
 * a finally block once the native call returns.
 */
package tokyo.studio_r.pi68k

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

/** Copies picked files into private storage; one result line per uri. */
object RomImport {

    /** System ROM images. */
    fun importSystem(context: Context, uris: List<Uri>): List<String> =
        uris.map { uri ->
            val src = FileAccess.open(context, uri, "r", "import")
            if (src == null) "cannot use ${FileAccess.displayName(context, uri)}"
            else try {
                val n = Native.importSystemRom(context.filesDir.path, src.path)
                // A null result from the native call marks the ROM as unusable; otherwise the line
                // pairs the returned name with the source.
                if (n == null) "cannot use ${src.name}" else "${n} ← ${src.name}"
            } finally {
                src.close()
            }
        }

    /** Files or document trees, into subdir. */
    fun importFiles(context: Context, uris: List<Uri>, subdir: String): List<String> =
        uris.map { uri ->
            val name = FileAccess.displayName(context, uri)
            val n = if (DocumentsContract.isTreeUri(uri)) importTree(context, uri, subdir)
                    else importOne(context, uri, subdir)
            when {
                n < 0 -> "cannot use $name"
                // Only a single plain file is reported by its path; a tree or a .zip is given as a
                // count even when n is 1, as in "subdir: 1 file from a.zip".
                n == 1 && !DocumentsContract.isTreeUri(uri) && !name.endsWith(".zip", true) ->
                    "$subdir/$name"
                else -> "$subdir: $n file${if (n == 1) "" else "s"} from $name"
            }
        }

    private fun importOne(context: Context, uri: Uri, subdir: String): Int {
        val src = FileAccess.open(context, uri, "r", "import") ?: return -1
        try {
            return Native.importFile(context.filesDir.path, subdir, src.path)
        } finally {
            src.close()
        }
    }

    private fun importTree(context: Context, tree: Uri, subdir: String): Int {
        // Sequential: the first failure ends the walk with -1; anything copied before it stays.
        var total = 0
        fun walk(parent: String): Boolean {
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent)
            // A null cursor ends the walk as a failure through the elvis return after use.
            context.contentResolver.query(
                children,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                ),
                null, null, null,
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    val name = c.getString(1) ?: continue
                    // Hidden entries and the __MACOSX folder are skipped and do not count as
                    // failures.
                    if (name.startsWith(".") || name == "__MACOSX") continue
                    if (c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                        if (!walk(id)) return false
                    } else {
                        val n = importOne(context, DocumentsContract.buildDocumentUriUsingTree(tree, id), subdir)
                        if (n < 0) return false
                        total += n
                    }
                }
            } ?: return false
            return true
        }
        val root = DocumentsContract.getTreeDocumentId(tree)
        // An empty tree, or one holding only skipped entries, also gives -1, so it reads as
        // "cannot use".
        return if (walk(root) && total > 0) total else -1
    }
}
