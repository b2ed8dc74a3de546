package shared

/** Receives the events that AppConfigManager (role 2) dispatches on its Handler's thread. */
fun interface EventReceiver {
    /**
     * Called later on the Handler's Looper, not during the sendMessage call.
     */
    fun onEvent(event: PendingEvent?)
}
