package ads

import android.os.Bundle

/** Why an ad failed to load: a code, a message and the domain that set the code. */
class AdLoadError(val code: Int, val message: String, val domain: String) {
    /** The error in the form that an AdapterListener takes across processes. */
    fun toErrorInfo(): Bundle = Bundle().apply {
        // Renaming any of these keys changes the Bundle that listeners receive.
        putInt("code", code)
        putString("message", message)
        putString("domain", domain)
    }
}
