/*
 * A balloons part with a layer path and an area width that can be set later.
 */
package balloons

import parts.Part

class BalloonsPart(name: String, val layerPath: String) : Part(name) {
    private var areaWidth = 0f

    fun setAreaWidth(width: Float) { areaWidth = width }
}
