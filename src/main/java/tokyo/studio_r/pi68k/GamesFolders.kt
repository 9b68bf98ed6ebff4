package tokyo.studio_r.pi68k

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

/** Folders where the games are, so that the entries of an .m3u can be found; kept in [prefs]. */
class GamesFolders(private val context: Context, private val prefs: Prefs) {
    private val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    fun list(): List<Uri> = prefs.string("gamesFolders").orEmpty().lines().filter { it.isNotEmpty() }.map(Uri::parse)

    /** Adds a folder picked with OpenDocumentTree. */
    fun add(tree: Uri) {
        runCatching { context.contentResolver.takePersistableUriPermission(tree, flags) }
        val trees = list()
        if (tree !in trees) save(trees + tree)
    }

    fun remove(tree: Uri) {
        runCatching { context.contentResolver.releasePersistableUriPermission(tree, flags) }
        save(list() - tree)
    }

    fun name(tree: Uri): String =
        FileAccess.displayName(context, DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)))

    /**
     * The document that an .m3u [entry] names: relative to the list's own place where the list
     * lies in one of the folders, else from a folder's root; null when no folder holds it.
     */
    fun open(m3u: Uri, entry: String): Uri? {
        val trees = list()
        val roots = trees.map { DocumentsContract.getTreeDocumentId(it) }
        val base = if (trees.any { it.authority == m3u.authority })
            runCatching { DocumentsContract.getDocumentId(m3u) }.getOrDefault("") else ""
        for (id in Native.resolveInRoots(roots.toTypedArray(), base, entry)) {
            // The folder whose root is the longest start of the id holds it.
            val i = roots.indices.filter { id.startsWith(roots[it]) }.maxByOrNull { roots[it].length } ?: continue
            val doc = DocumentsContract.buildDocumentUriUsingTree(trees[i], id)
            val found = runCatching {
                context.contentResolver.query(doc, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)
                    ?.use { it.moveToFirst() }
            }.getOrNull()
            if (found == true) return doc
        }
        return null
    }

    private fun save(trees: List<Uri>) = prefs.put("gamesFolders", trees.joinToString("\n"))
}
