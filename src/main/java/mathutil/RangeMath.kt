/*
 * Maps a value linearly from one range to another. For example, 5 in 0..10 mapped to 100..200
 * gives 150.
 */
package mathutil

object RangeMath {
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin)
}
