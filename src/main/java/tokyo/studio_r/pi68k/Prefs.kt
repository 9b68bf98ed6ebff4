/*
 * Declares typed reads and one untyped write for a string-keyed settings store.
 */
package tokyo.studio_r.pi68k

/** A key-value settings store. */
interface Prefs {
    fun string(key: String): String?
    fun int(key: String, default: Int): Int
    fun bool(key: String, default: Boolean): Boolean
    fun put(key: String, value: Any?)
}
