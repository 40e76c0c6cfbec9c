/*
 * Drives one pond landscape from standard input. Each line is one command, and App.run sends it to
 * the landscape, its context, the wizard editor or the sky-mask step, then prints what changed.
 * After every line, the blocks posted to the main thread run, so deferred work such as a save
 * happens between commands and not inside them. `open` must come first, because the other commands
 * read the lateinit fields it sets. `next` needs `crop`, and `done`, `back` and `cancel` need
 * `mask`. Any exception a command throws, including an uninitialized field, is printed and the
 * loop goes on.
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
import parts.Part
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.task.Task
import scene.LandscapeContext
import water.WaterPart
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask
import java.io.File
import java.io.IOException
import java.nio.file.Files
import javax.imageio.ImageIO

/**
 * Printed whenever run returns false, which happens for an unknown command or for a missing or
 * unparsable argument.
 */
private const val USAGE = "usage: open SCALE [fail] | wind SPEED | frozen on|off | info JSON | play on|off | close" +
    " | crop | pan on|off | zoom on|off | next | mask PHOTO | done | back | cancel | dismiss"

// Reads one command a line and prints what it did.
fun main() {
    val app = App()
    // generateSequence stops at the first null from readLine, so the loop ends at the end of
    // input.
    generateSequence(::readLine).forEach { line ->
        try {
            if (!app.run(line.trim())) println(USAGE)
        } catch (e: Exception) {
            println("error: $e")
        }
        // Posted blocks run only after the command has returned, and they also run when the
        // command threw.
        Threads.getMain().runPending()
    }
}

// The host's canvas task.
class CanvasTask(private val fails: Boolean) : Task() {
    /**
     * Fails or finishes synchronously inside start, so the canvas task has already ended by the
     * time openPond returns.
     */
    override fun doStart() = if (fails) fail(IOException("canvas failed")) else finish()
}

// As the host opens a landscape: its info, init with the context, load, and the canvas task runs.
fun openPond(context: LandscapeContext): CaldaRenLandscape {
    val landscape = CaldaRenLandscape()
    landscape.setInfo(LandscapeInfo("pond", null))
    landscape.init(context)
    landscape.load()
    // With no canvas task in the context, nothing is started here.
    context.getCanvasTask()?.start()
    return landscape
}

/**
 * Keeps the context, landscape, editor and mask step from one command to the next.
 */
private class App {
    private lateinit var context: LandscapeContext
    private lateinit var landscape: CaldaRenLandscape
    private lateinit var editor: LandscapeEditor
    private lateinit var maskStep: SkyMaskStep

    fun run(line: String): Boolean {
        // The caller trims the line, so an empty line splits to a single empty word, falls to else
        // and prints the usage.
        val words = line.split(Regex("\\s+"))
        val arg = words.getOrNull(1)
        // Everything after the first space, so JSON and paths may contain spaces. For example,
        // `info {"navGraph": true}` gives `{"navGraph": true}`, and a bare `mask` gives null.
        val rest = line.substringAfter(' ', "").trim().ifEmpty { null }
        // Null for any word other than on or off, and the commands that need it then return false.
        val on = mapOf("on" to true, "off" to false)[arg]
        // A `?: return false` inside a branch leaves run before that command has any effect.
        when (words[0]) {
            "open" -> open(arg?.toFloatOrNull() ?: return false, words.getOrNull(2) == "fail")
            "wind" -> context.setWindSpeed(arg?.toFloatOrNull() ?: return false).also { printSheets() }
            "frozen" -> context.setFrozen(on ?: return false).also { printSheets() }
            "info" -> landscape.setInfo(LandscapeInfo("pond", Json.parseToJsonElement(rest ?: return false).jsonObject))
                .also { printDebugView() }
            "play" -> landscape.setPlay(on ?: return false)
            "close" -> landscape.dispose().also { println("disposed: ${landscape.isDisposed}") }
            "crop" -> LandscapeEditor(landscape).also { editor = it }.resume(PanCropStep())
            "pan" -> landscape.getView().getTransformState().pan(on ?: return false)
            "zoom" -> landscape.getView().getTransformState().zoom(on ?: return false)
            "next" -> editor.enter()
            "mask" -> mask(File(rest ?: return false))
            "done" -> maskStep.finishWithResult()
            "back" -> maskStep.goBack()
            "cancel" -> maskStep.cancelInference()
            "dismiss" -> checkNotNull(TaskMonitor.shownError) { "no error is shown" }.close()
            else -> return false
        }
        // These are the wizard commands, so after them the step's visible UI state is printed.
        if (words[0] in listOf("crop", "pan", "zoom", "next")) printStep()
        return true
    }

    private fun open(scale: Float, canvasFails: Boolean) {
        // Every open gets a new temporary assets directory, so a save never overwrites the file of
        // an earlier open.
        context = LandscapeContext(scale, Files.createTempDirectory("pond").toString(), CanvasTask(canvasFails))
        landscape = openPond(context)
        printPart(landscape.getView().rootPart, "")
        val camera = landscape.getView().camera
        println("camera x=${camera.x} y=${camera.y} z=${camera.z}")
        // Expects the landscape to have set a nav graph while opening. getNode(24) throws if id 24
        // is absent.
        val graph = checkNotNull(context.getNavGraph())
        val node = graph.getNode(24).getPosition().getCoords()
        println("nav graph: ${graph.getNodes().size} nodes, ${graph.getEdgeCount()} edges, node 24 at ${node[0]}, ${node[1]}")
        // The cast is to a nullable type, so this prints null when no UI load task was set.
        println("loaded: ${landscape.isLoaded}, ui atlas: ${(landscape.getUiLoadTask() as AtlasLoadTask?)?.path}")
    }

    /**
     * Prints the part tree depth first, two spaces deeper per level. An unnamed part prints as
     * root.
     */
    private fun printPart(part: Part, indent: String) {
        println("$indent${part.name ?: "root"}" + (part.distance?.let { " at $it" } ?: ""))
        part.getChildren().forEach { printPart(it, "$indent  ") }
    }

    private fun printSheets() {
        // single() throws unless exactly one WaterPart is among the direct children of life.
        val surface = landscape.life.getChildren().filterIsInstance<WaterPart>().single().getWaterSurface()
        // The main sheet comes first, and listOfNotNull drops it when it is unset.
        for (sheet in listOfNotNull(surface.getMainSheet()) + surface.sheets) {
            println("sheet width ${sheet.width}: wave amplitude ${sheet.waveAmplitude}, speed factor ${sheet.speedFactor}")
        }
    }

    private fun printDebugView() {
        for (name in listOf("debug_edge", "debug_node")) {
            // Counts the actors with each debug name in the life container, and how many of them
            // are visible.
            val actors = landscape.life.getContainer().getChildren().filter { it.name == name }
            println("$name: ${actors.size}, visible ${actors.count { it.isVisible }}")
        }
    }

    private fun printStep() {
        val view = landscape.getView()
        val navigation = editor.getNavigation()
        println("hint visible=${editor.getHintPanel().isVisible} text=${editor.getHintPanel().getLabel().text.lines()}")
        println("next=${navigation.getNextButton().isVisible} back=${navigation.getBackButton().isVisible}" +
            " editable=${view.getTransformState().isEditable} preview=${view.isPreviewMode} camera=${view.cameraName}")
    }

    private fun mask(photo: File) {
        maskStep = SkyMaskStep()
        maskStep.onCreate()
        // The callback prints the result and, when a mask came back, writes its bytes to a new
        // temporary PNG file.
        maskStep.setup("pond", ImageData(photo.readBytes(), -1, -1), null) { result, mask ->
            println("result: $result")
            if (mask != null) println("mask written to ${Files.write(Files.createTempFile("mask", ".png"), mask.getData())}")
        }
        maskStep.setFinishListener { println("finished: ${maskStep.isFinished()}") }
        // The cast assumes every event is an inference task and throws otherwise.
        maskStep.events.add { task ->
            val inference = task as SkyMaskInferenceServerTask
            inference.onErrorSignal.add { println("inference error: ${inference.getError()}") }
            inference.onFinishSignal.add {
                // The mask is null when no bytes came back, or when ImageIO finds no reader for
                // them.
                val mask = inference.getMaskByteArray()?.let { ImageIO.read(it.inputStream()) }
                println(if (mask != null) "mask ${mask.width}x${mask.height}" else "no mask, cancelled: ${inference.isCancelled}")
            }
        }
        println(maskStep.getHintText() + "\n" + maskStep.getProgressText())
        // The listeners are registered first, so they are in place when detection starts.
        maskStep.ensureMaskDetected()
    }
}
