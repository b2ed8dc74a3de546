package logging

import android.util.Log

/** Writes the ad mediation's messages to the Android log. */
object AdLogger {
    /**
     * Tests find these messages by this tag, so renaming it breaks them.
     */
    private const val TAG = "Ads"

    fun logMessage(message: String) {
        Log.w(TAG, message)
    }

    fun logException(message: String, error: Throwable) {
        Log.w(TAG, message, error)
    }
}
