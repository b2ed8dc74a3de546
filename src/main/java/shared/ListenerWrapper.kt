package shared

/** Wraps the AdapterListener of a loaded ad for its later events. */
class ListenerWrapper(val listener: AdapterListener)
