package events

/**
 * Posted on the EventBus when a permission button sends the user to a settings screen or to the
 * permission request, so MainActivity does not finish on the pause that follows.
 */
class PermissionEvent
