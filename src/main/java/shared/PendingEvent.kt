package shared

/** An event waiting to be dispatched to an EventReceiver. */
class PendingEvent
