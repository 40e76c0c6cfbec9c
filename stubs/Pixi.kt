// Stand-in for the renderer's display tree: it keeps what it is told and draws nothing.
package rs.lib.mp.pixi

import geom.Point
import rs.lib.mp.task.Task

class Rectangle(private val x: Float, private val y: Float, private val width: Float, private val height: Float) {
    fun getX(): Float = x
    fun getY(): Float = y
    fun getWidth(): Float = width
    fun getHeight(): Float = height
}

open class DisplayObject {
    var name: String? = null
    var parent: Container? = null
        internal set
    var isVisible = true
        private set
    protected val settings = mutableMapOf<String, Any>()

    fun setVisible(visible: Boolean) { isVisible = visible }
    fun setX(x: Float) { settings["x"] = x }
    fun setY(y: Float) { settings["y"] = y }
    fun setPivotY(y: Float) { settings["pivotY"] = y }
    fun getPivotY(): Float = settings["pivotY"] as Float? ?: 0f
    fun setColor(color: Int) { settings["color"] = color }
    fun setAlpha(alpha: Float) { settings["alpha"] = alpha }
    fun requireParent(): Container = checkNotNull(parent)
}

open class Container : DisplayObject() {
    private val children = mutableListOf<DisplayObject>()

    fun getChildren(): List<DisplayObject> = children
    fun getChildByNameOrNull(name: String): DisplayObject? = children.firstOrNull { it.name == name }

    fun addChild(child: DisplayObject) {
        child.parent = this
        children.add(child)
    }
}

class Line : DisplayObject() {
    fun setStart(point: Point) { settings["start"] = point }
    fun setEnd(point: Point) { settings["end"] = point }
    fun setThickness(thickness: Float) { settings["thickness"] = thickness }
}

class Circle : DisplayObject() {
    fun setRadius(radius: Float) { settings["radius"] = radius }
    fun getRadius(): Float = settings["radius"] as Float? ?: 0f
}

class Texture(val name: String)

class Renderer

// Loads nothing: the atlas it stands for is taken as loaded at once.
class AtlasLoadTask(val renderer: Renderer, val path: String, val scale: Int) : Task() {
    override fun doStart() = finish()
}
