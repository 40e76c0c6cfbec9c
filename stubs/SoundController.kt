// Stand-in for the sound device: it reports what it is told and plays nothing.
package sound

import core.Logger
import scene.LandscapeContext
import wind.WindModel

class SoundController(val context: LandscapeContext, val windModel: WindModel) {
    fun setPlay(play: Boolean) = Logger.info("Sound", "play=$play")
    fun start() = Logger.info("Sound", "started")
    fun dispose() = Logger.info("Sound", "disposed")
}
