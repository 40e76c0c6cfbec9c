/*
 * Checks the pond landscape end to end through openPond, the same path the command-line app uses.
 * Every test opens its own landscape with a new context. log swaps System.out so that printed
 * lines can be captured. The sky-mask test starts a local server and points the inference task at
 * it through a system property.
 */
package app

import app.caldaren.CaldaRenLandscape
import app.wizard.LandscapeEditor
import app.wizard.PanCropStep
import app.wizard.SkyMaskStep
import core.TaskMonitor
import core.Threads
import image.ImageData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import mask.MaskWizard.Result
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.task.Task
import scene.LandscapeContext
import skymask.startSkyMaskServer
import water.WaterPart
import yo.lib.mp.model.landscape.LandscapeInfo
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

class JobsTest {
    private lateinit var context: LandscapeContext
    private lateinit var landscape: CaldaRenLandscape

    private fun open(dir: String = "assets", canvasFails: Boolean = false) {
        // Uses vector scale 2, with "assets" as the default directory.
        context = LandscapeContext(2f, dir, CanvasTask(canvasFails))
        landscape = openPond(context)
    }

    private fun log(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out))
        block()
        System.setOut(saved)
        return out.toString()
    }

    @Test
    fun opensThePondScene() {
        open()
        val camera = landscape.getView().camera
        // Expects the camera position set while the landscape opens.
        assertEquals(listOf(-260f, 18f, 1480f), listOf(camera.x, camera.y, camera.z))
        val graph = context.getNavGraph()!!
        assertEquals(listOf(-1047f, 325f), graph.getNode(24).getPosition().getCoords().toList())
        // Expects 35 nodes and 35 edges.
        assertEquals(35 to 35, graph.getNodes().size to graph.getEdgeCount())
    }

    @Test
    fun pondWaterFollowsTheWind() {
        open()
        val surface = landscape.life.getChildren().filterIsInstance<WaterPart>().single().getWaterSurface()
        // Expects the main sheet plus exactly one sheet in the list.
        val sheets = listOf(surface.getMainSheet()!!, surface.sheets.single())
        // The wave curve is read at the absolute speed and held flat beyond 15.
        for ((speed, amplitudes) in listOf(10f to listOf(120, 300), -10f to listOf(120, 300), 20f to listOf(30, 75))) {
            context.setWindSpeed(speed)
            // Amplitudes are scaled by a million and rounded so that float noise does not break
            // the comparison. Speed -10 gives the same values as 10.
            assertEquals(amplitudes, sheets.map { Math.round(it.waveAmplitude * 1e6f) })
        }
        assertEquals(listOf(0.7f, 0.7f), sheets.map { it.speedFactor })
        context.setFrozen(true)
        // Frozen water has no waves.
        assertEquals(listOf(0f, 0f), sheets.map { it.waveAmplitude })
    }

    @Test
    fun navGraphDebugViewFollowsTheInfo() {
        open()
        fun shown(json: String): Pair<Int, Int> {
            landscape.setInfo(LandscapeInfo("pond", Json.parseToJsonElement(json).jsonObject))
            val actors = landscape.life.getContainer().getChildren().filter { it.name?.startsWith("debug_") == true }
            return actors.size to actors.count { it.isVisible }
        }
        // 70 matches the 35 nodes plus 35 edges.
        assertEquals(70 to 70, shown("""{"navGraph": true}"""))
        assertEquals(70 to 0, shown("""{"navGraph": false}"""))
        // The quoted "true" counts as off.
        assertEquals(70 to 0, shown("""{"navGraph": "true"}"""))
        // The count stays at 70, so turning the view off and on again shows the same actors
        // instead of adding new ones.
        assertEquals(70 to 70, shown("""{"navGraph": true}"""))
    }

    @Test
    fun playReachesWindAndSound() {
        open()
        // Wind hears the play change before sound does.
        assertEquals("[Wind] play=true\n[Sound] play=true\n", log { landscape.setPlay(true) })
    }

    @Test
    fun uiAtlasLoadsOnlyAfterTheCanvasLoaded() {
        open("dir")
        // The UI atlas path is the assets directory followed by "/ui".
        assertEquals("dir/ui", (landscape.getUiLoadTask() as AtlasLoadTask).path)
        open(canvasFails = true)
        // With a failing canvas the landscape still loads, but no UI load task is set.
        assertTrue(landscape.isLoaded && landscape.getUiLoadTask() == null)
    }

    @Test
    fun disposeStopsWindAndSound() {
        open()
        assertEquals("[Wind] disposed\n[Sound] disposed\n", log { landscape.dispose() })
    }

    @Test
    fun panAndCropStepSavesAfterEnter(@TempDir dir: Path) {
        open(dir.toString())
        val view = landscape.getView()
        val state = view.getTransformState()
        val editor = LandscapeEditor(landscape)
        editor.resume(PanCropStep())
        state.pan(true)
        assertFalse(editor.getHintPanel().isVisible)
        state.zoom(true)
        assertFalse(editor.getNavigation().getNextButton().isVisible)
        editor.enter()
        assertEquals(listOf(false, true, "info"), listOf(state.isEditable, view.isPreviewMode, view.cameraName))
        // The save is posted to the main thread, so the file appears only after runPending.
        assertFalse(Files.exists(dir.resolve("landscape.json")))
        Threads.getMain().runPending()
        // No custom key is written, since the info had no custom JSON.
        assertEquals("""{"id":"pond"}""", Files.readString(dir.resolve("landscape.json")))
    }

    @Test
    fun skyMaskStepThroughTheServer() {
        // Port 0 lets the system choose a free port.
        val server = startSkyMaskServer(0)
        System.setProperty("skymask.url", "http://localhost:${server.address.port}/")
        val results = mutableListOf<Pair<Result, ImageData?>>()
        val tasks = mutableListOf<Task>()
        fun detect(photo: ByteArray) = SkyMaskStep().also { step ->
            step.setup("pond", ImageData(photo, -1, -1), null) { result, mask -> results.add(result to mask) }
            step.events.add { tasks.add(it as Task) }
            step.ensureMaskDetected()
        }
        val photo = BufferedImage(1, 2, BufferedImage.TYPE_INT_RGB)
        photo.setRGB(0, 0, 0x87ceeb)
        val png = ByteArrayOutputStream().also { ImageIO.write(photo, "png", it) }.toByteArray()
        detect(png).finishWithResult()
        val mask = ImageIO.read(results.single().second!!.getData().inputStream())
        // Checks both pixels of the returned mask.
        assertEquals(listOf(-1, -16777216), listOf(mask.getRGB(0, 0), mask.getRGB(0, 1)))
        detect(png).goBack()
        assertEquals(Result.BACK to null, results.last())
        // These bytes are not an image, so the inference ends in an error.
        detect("no image".toByteArray()).finishWithResult()
        // While the error is shown, the task keeps running.
        assertFalse(tasks.last().isFinished)
        TaskMonitor.shownError!!.close()
        // Closing the monitor finishes the task, without success.
        assertTrue(tasks.last().isFinished && !tasks.last().isSuccess)
        // After the dismissed error, the step still ends with DONE, but with no mask.
        assertEquals(Result.DONE to null, results.last())
        // Stops the server with no delay.
        server.stop(0)
    }
}
