package app.model

/** Posted on the EventBus after an app's lock state is stored. */
class AppLockChangedEvent
