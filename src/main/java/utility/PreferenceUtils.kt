package utility

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The app's shared preferences with one editor: callers put values through getEditor() and then
 * commit with a second getEditor() call, so every call hands back the same editor.
 */
class PreferenceUtils(val preferences: SharedPreferences) {
    /**
     * A single editor made once, so puts stay pending on it until the same editor commits or
     * applies.
     */
    private val editor: SharedPreferences.Editor = preferences.edit()

    fun getEditor(): SharedPreferences.Editor = editor

    /** The shared instance once it is set, else this one. */
    fun getInstance(): PreferenceUtils = instance ?: this

    companion object {
        /** The shared instance, set on first use from defaultInstance. */
        var instance: PreferenceUtils? = null

        /** The instance on the app's default shared preferences; set by init. */
        lateinit var defaultInstance: PreferenceUtils

        /** Points the preferences at this app's Context; the shared instance is made anew on first use. */
        @Suppress("DEPRECATION")
        fun init(context: Context) {
            defaultInstance = PreferenceUtils(PreferenceManager.getDefaultSharedPreferences(context))
            // Cleared so that getInstance is not answered by an instance built on an earlier
            // Context.
            instance = null
        }
    }
}
