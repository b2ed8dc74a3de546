package app.webbridge

import android.app.NotificationManager

/** Cancels the notification with the given id when run. */
class NotificationCanceller(
    private val notificationManager: NotificationManager,
    private val id: Int,
) : Runnable {
    /**
     * Cancels only the notification with this id and no tag; a tagged one with the same id stays.
     */
    override fun run() {
        notificationManager.cancel(id)
    }
}
