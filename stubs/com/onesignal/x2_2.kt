// Stand-in for OneSignal's obfuscated class x2_2 (no package holds that name): only its nested
// enum of entry actions, which getAdsByEntryAction takes.
package com.onesignal

class x2_2 {
    /** The action by which the user entered or left the app. */
    enum class n_2 {
        APP_OPEN,
        APP_CLOSE,
        NOTIFICATION_CLICK,
    }
}
