/*
 * Keeps the wind model's link to a landscape context and its play flag, logging play changes and
 * disposal under the Wind tag.
 */
package wind

import core.Logger
import scene.LandscapeContext

// The landscape's wind model: attached to its context, played and paused with the landscape.
class WindModel {
    private var context: LandscapeContext? = null
    private var play = false

    fun attach(context: LandscapeContext) { this.context = context }

    fun setPlay(play: Boolean) {
        this.play = play
        // Logs on every call, including when play did not change.
        Logger.info("Wind", "play=$play")
    }

    fun dispose() {
        context = null
        play = false
        Logger.info("Wind", "disposed")
    }
}
