/*
 * Holds a landscape's id and optional custom JSON, and saves them as a file.
 * SaveLandscapeToFolderTask writes the id, plus a custom key only when custom JSON exists, to
 * landscape.json in the assets directory. It then either fails with the write error or finishes.
 */
package yo.lib.mp.model.landscape

import core.Logger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import rs.lib.mp.task.Task
import scene.Landscape
import java.io.File
import java.io.IOException

class LandscapeInfo(val id: String, private val customJson: JsonObject?) {
    fun getCustomJson(): JsonObject? = customJson
}

class LandscapeInfoDelta

// Writes the landscape's id and custom JSON to landscape.json in its folder.
class SaveLandscapeToFolderTask(private val landscape: Landscape) : Task() {
    override fun doStart() {
        // Throws if no info was set, and that exception leaves start instead of failing the task.
        val info = checkNotNull(landscape.getInfo())
        val json = buildJsonObject {
            put("id", info.id)
            info.getCustomJson()?.let { put("custom", it) }
        }
        val file = File(landscape.getAssetsDir(), "landscape.json")
        try {
            file.writeText(json.toString())
        } catch (e: IOException) {
            // Returns after fail, because a consumed error leaves finishing to the error handler.
            fail(e)
            return
        }
        Logger.info("Save", "saved to $file")
        finish()
    }
}
