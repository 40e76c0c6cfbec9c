// Stand-in for the renderer's landscape actor: a container that keeps its world position.
package yo.lib.mp.gl.landscape.actor

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import scene.LandscapeView

class LandscapeActor(val view: LandscapeView, displayObject: DisplayObject) : Container() {
    init {
        addChild(displayObject)
    }

    fun setZOrderUpdateEnabled(enabled: Boolean) { settings["zOrderUpdate"] = enabled }
    fun setWorldX(x: Float) { settings["worldX"] = x }
    fun setWorldY(y: Float) { settings["worldY"] = y }
    fun setWorldZ(z: Float) { settings["worldZ"] = z }
}
