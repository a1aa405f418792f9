package result

/**
 * What a factory's init block yields.
 */
class CallbackResult
