package app.util

/**
 * An element of the sets that a set provider yields.
 */
internal interface Element
