/*
 * Implements Prefs over Android SharedPreferences; put chooses the typed setter from the value's
 * runtime type, null removes the key, and any other value is stored as its toString text.
 */
package tokyo.studio_r.pi68k

import android.content.SharedPreferences

/** [Prefs] backed by [SharedPreferences]; a null value removes the key. */
class SharedPrefs(private val sp: SharedPreferences) : Prefs {
    override fun int(key: String, default: Int) = sp.getInt(key, default)
    override fun bool(key: String, default: Boolean) = sp.getBoolean(key, default)
    override fun string(key: String): String? = sp.getString(key, null)
    override fun put(key: String, value: Any?) {
        // apply() updates the in-memory values at once and writes to disk asynchronously.
        sp.edit().apply {
            when (value) {
                null -> remove(key)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }
}
