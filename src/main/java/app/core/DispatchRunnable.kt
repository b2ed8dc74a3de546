package app.core

import shared.EventReceiver
import shared.PendingEvent

/**
 * Carries a call that an AppConfigManager posts to its Handler. For type 2 the event is handed to
 * the manager's EventReceiver (its second slot); extra is unused by that type.
 */
class DispatchRunnable(
    private val manager: AppConfigManager,
    private val event: PendingEvent?,
    private val type: Int,
    @Suppress("UNUSED_PARAMETER") extra: Any?,
) : Runnable {
    override fun run() {
        // Any other type makes run do nothing, so the event is dropped without an error.
        if (type == 2) {
            (manager.second as EventReceiver).onEvent(event)
        }
    }
}
