package app.client

/**
 * This exception is thrown when the client has already been closed.
 */
class ClientClosedException(override val cause: Throwable? = null) :
    IllegalStateException("Client already closed")
