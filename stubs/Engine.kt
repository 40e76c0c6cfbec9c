// Stand-in for the graphics engine and its assets: the water texture is a blank placeholder.
package engine

import rs.lib.mp.pixi.Texture

class Engine private constructor() {
    fun getAssets(): Assets = Assets

    companion object {
        private val instance = Engine()

        fun getInstance(): Engine = instance
    }
}

object Assets {
    fun getLandscapeAssets(): LandscapeAssets = LandscapeAssets
}

object LandscapeAssets {
    private val waterTexture = Texture("water")

    fun getWaterTexture(): Texture = waterTexture
}
