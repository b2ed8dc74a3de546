// Stand-in for the obfuscated notification-compat builder c0.l_2 that WebAppInterface uses below
// SDK 26: the members it calls, building a platform Notification.
package c0

import android.app.Notification
import android.content.Context

/** Below SDK 26 notifications have no channel, so the channel id is taken and not used. */
@Suppress("UNUSED_PARAMETER")
class l_2(private val context: Context, channelId: String) {
    /** The notification whose `when` and `icon` the caller sets directly. */
    @JvmField
    val v = Notification()
    private var defaults = 0
    private var title: CharSequence? = null
    private var text: CharSequence? = null

    /** Sets the defaults (sound, vibration, lights). */
    fun e(defaults: Int): l_2 = apply { this.defaults = defaults }

    /** Sets the content title. */
    fun d(title: CharSequence?): l_2 = apply { this.title = title }

    /** Sets the content text. */
    fun c(text: CharSequence?): l_2 = apply { this.text = text }

    /** Builds the notification from everything set so far. */
    @Suppress("DEPRECATION")
    fun a(): Notification =
        Notification.Builder(context)
            .setWhen(v.`when`)
            .setSmallIcon(v.icon)
            .setDefaults(defaults)
            .setContentTitle(title)
            .setContentText(text)
            .build()
}
