package callback

/**
 * A block that the SDK runs and whose result it reads.
 */
fun interface Callback<T> {
    operator fun invoke(): T
}
