/*
 * Maps an x value to y along a curve of points, using RangeMath for each linear piece.
 */
package interpolation

import mathutil.RangeMath

class InterpolationPoint(val x: Float, val y: Float)

// Piecewise linear between points given in increasing x, held flat beyond the ends.
class Interpolator(private val points: Array<InterpolationPoint>) {
    fun interpolate(x: Float): Float {
        if (x <= points.first().x) return points.first().y
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            // The first segment whose end is at or past x is used. For example, with points (0,0)
            // and (10,1), x=5 gives 0.5.
            if (x <= b.x) return RangeMath.map(x, a.x, b.x, a.y, b.y)
        }
        return points.last().y
    }
}
