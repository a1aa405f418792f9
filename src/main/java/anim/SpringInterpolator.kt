package anim

import android.view.animation.Interpolator
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Moves from 0 to 1 like a mass on a spring of [stiffness] with [damping] (unit mass): an
 * underdamped spring overshoots and settles; a more damped one is taken as critically damped.
 * The animation's end is where the swing has fallen to a thousandth, and there it gives 1.
 */
class SpringInterpolator(private val stiffness: Float, private val damping: Float) : Interpolator {

    override fun getInterpolation(input: Float): Float {
        if (input >= 1f) return 1f
        val w0 = sqrt(stiffness.toDouble())
        val zeta = damping / (2 * w0)
        val decay = minOf(zeta, 1.0) * w0
        val t = input * ln(1000.0) / decay
        val value = if (zeta < 1) {
            val wd = w0 * sqrt(1 - zeta * zeta)
            1 - exp(-decay * t) * (cos(wd * t) + decay / wd * sin(wd * t))
        } else {
            1 - exp(-decay * t) * (1 + decay * t)
        }
        return value.toFloat()
    }
}
