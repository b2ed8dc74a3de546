package app.core

import android.os.IBinder

/** Holds a binder that reports the compat messenger interface (role 0 of AppConfigManager). */
class CompatMessengerWrapper(val binder: IBinder)
