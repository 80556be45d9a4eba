package events

/**
 * Posted on the EventBus when the lock screen changes state, e.g. "0" when it is left with back.
 * The main screen re-checks its permissions on it.
 */
class LockStateEvent(val state: String)
