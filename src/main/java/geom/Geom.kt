/*
 * A 2D point that returns its coordinates as a new x, y array, and a camera whose position is
 * public to read but changed only through its setters.
 */
package geom

class Point(private val x: Float, private val y: Float) {
    fun getCoords(): FloatArray = floatArrayOf(x, y)
}

class Camera {
    var x = 0f
        private set
    var y = 0f
        private set
    var z = 0f
        private set
    private var fovX = 0f
    private var fovY = 0f

    fun setX(x: Float) { this.x = x }
    fun setY(y: Float) { this.y = y }
    fun setZ(z: Float) { this.z = z }
    fun setFovX(fov: Float) { fovX = fov }
    fun setFovY(fov: Float) { fovY = fov }
}
