package math

/**
 * Small sums of the SDK's sizes.
 */
object MathUtil {
    /** [value], but no more than [limit]. */
    @JvmStatic
    fun atMost(value: Int, limit: Int): Int = if (value > limit) limit else value
}
