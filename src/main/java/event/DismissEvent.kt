package event

/**
 * What a dialog's dismiss callback yields.
 */
class DismissEvent
