/*
 * Builds the landscape's part tree and binds each part to a display object. A part added to a
 * parent that is already attached is attached at once. Attaching resolves the part's container
 * inside its parent's container, runs the doAttach hook, and then attaches the children, so a
 * child's hook finds its parent's container ready. The subclasses mostly hold settings for
 * grounds, birds, foregrounds and static objects.
 */
package parts

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import scene.LandscapeContext
import scene.LandscapeView

/**
 * A null name makes the part share its parent's container.
 */
open class Part(var name: String? = null) {
    private val children = mutableListOf<Part>()
    private var parent: Part? = null
    private var view: LandscapeView? = null
    var displayObject: DisplayObject? = null
        private set
    var distance: Float? = null
        private set
    private var viewDistance: Float? = null

    fun setDistance(distance: Float) { this.distance = distance }
    fun setViewDistance(distance: Float) { viewDistance = distance }
    fun getChildren(): List<Part> = children
    /**
     * Throws before attach, and the cast fails if the display object is not a Container.
     */
    fun getContainer(): Container = checkNotNull(displayObject) as Container
    /**
     * Works only after attach has set the view.
     */
    fun getLandscapeContext(): LandscapeContext = checkNotNull(view).getLandscapeContext()
    fun getVectorScale(): Float = getLandscapeContext().getVectorScale()

    fun add(part: Part) {
        children.add(part)
        part.parent = this
        // A child added to a parent that is not attached yet is attached later, when the parent's
        // own attach walks its children.
        view?.let { part.attach(it) }
    }

    // The display object is found by the part's name or slash path in the parent's container, and made
    // as a blank container where the art has none.
    fun attach(view: LandscapeView) {
        this.view = view
        val parentContainer = parent?.getContainer()
        // There are three cases. A root part gets a new container. An unnamed part reuses its
        // parent's container. A named part folds over its slash path: "a/b" finds or makes child
        // "a" in the parent's container, then "b" inside "a", and a child of that name that is not
        // a Container fails the cast.
        displayObject = when {
            parentContainer == null -> Container()
            name == null -> parentContainer
            else -> checkNotNull(name).split("/").fold(parentContainer) { container, childName ->
                (container.getChildByNameOrNull(childName) ?: Container().also {
                    // The new container is given its name so that a later lookup with the same
                    // path finds it instead of making a duplicate.
                    it.name = childName
                    container.addChild(it)
                }) as Container
            }
        }
        // doAttach runs before the children attach.
        doAttach()
        children.forEach { it.attach(view) }
    }

    protected open fun doAttach() {}
}

class GroupPart : Part() {
    /**
     * Renaming the group changes which container it binds to on its next attach.
     */
    fun setFolder(folder: String) { name = folder }
}

open class StaticObjectPart(name: String, distance: Float) : Part(name) {
    init {
        // The distance is set once, at construction.
        setDistance(distance)
    }
}

class GroundPart(name: String, val near: Float, val far: Float) : Part(name) {
    var snowEnabled = false
}

class BirdPart(val flightWidth: Float, name: String, val layerPath: String) : Part(name) {
    var birdType = ""
    private var flightHeight = 0f

    fun setFlightHeight(height: Float) { flightHeight = height }
}

class ForegroundPart(name: String) : Part(name) {
    var texturePath: String? = null
    /**
     * Settings are stored under string keys, and the last value set for a key wins.
     */
    private val settings = mutableMapOf<String, Any>()

    fun setSpriteScale(scale: Float) { settings["spriteScale"] = scale }
    fun setOffsetY(offset: Float) { settings["offsetY"] = offset }
    fun setNearZ(z: Float) { settings["nearZ"] = z }
    fun setFarZ(z: Float) { settings["farZ"] = z }
    fun setSeason(season: String) { settings["season"] = season }
}
