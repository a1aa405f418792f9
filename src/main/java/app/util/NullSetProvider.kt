/*
 * A function object that always returns null instead of a set.
 */
package app.util

internal object NullSetProvider : () -> Set<Element>? {

    override fun invoke(): Set<Element>? {
        return null
    }
}
