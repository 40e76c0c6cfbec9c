/*
 * Defines the landscape's lifecycle and its shared scene state. init stores the context, then runs
 * doInit and setupCamera. load builds a composite of UI tasks and marks the landscape loaded when
 * they have all finished. LandscapeContext holds the host settings and notifies listeners of wind
 * and frost changes. LandscapeView owns the root part, the camera and the transform state, and
 * Projector and TransformState serve it.
 */
package scene

import geom.Camera
import graph.NavGraph
import parts.GroupPart
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta

abstract class Landscape {
    private var context: LandscapeContext? = null
    private var view: LandscapeView? = null
    private var info: LandscapeInfo? = null
    private var play = false
    private var uiLoadTask: Task? = null
    private val renderer = Renderer()
    var isLoaded = false
        private set
    var isDisposed = false
        private set

    /**
     * Throws until init has run.
     */
    fun getContext(): LandscapeContext = checkNotNull(context)
    /**
     * Throws until setView. The default setupCamera reads the view right after doInit, so doInit
     * must set it.
     */
    fun getView(): LandscapeView = checkNotNull(view)
    fun setView(view: LandscapeView) { this.view = view }
    fun getRenderer(): Renderer = renderer
    fun getAssetsDir(): String = getContext().getAssetsDir()
    fun isPlay(): Boolean = play
    fun getInfo(): LandscapeInfo? = info
    fun setNavGraph(graph: NavGraph) = getContext().setNavGraph(graph)
    fun getUiLoadTask(): Task? = uiLoadTask
    fun setUiLoadTask(task: Task) { uiLoadTask = task }
    fun getProjector(): Projector = Projector(getView().camera)

    fun init(context: LandscapeContext) {
        this.context = context
        doInit()
        setupCamera()
    }

    // onLoad runs once the UI tasks have all finished.
    fun load() {
        val task = CompositeTask()
        loadUiTasks(task)
        // The listener is added before start because a composite with no children finishes inside
        // start.
        task.onFinishSignal.add { onLoad() }
        task.start()
    }

    fun setPlay(play: Boolean) {
        // Setting the same value again does nothing.
        if (this.play == play) return
        this.play = play
        // Before a view exists, the flag is stored but the subclass is not told.
        if (view != null) doPlayChange(play)
    }

    // An info set before load is read by onLoad; a later one is a change.
    fun setInfo(info: LandscapeInfo) {
        this.info = info
        // The delta carries no details, so onInfoChanged has to read the new info itself.
        if (isLoaded) onInfoChanged(LandscapeInfoDelta())
    }

    fun dispose() = doDispose()

    protected abstract fun doInit()
    protected abstract fun loadUiTasks(parent: CompositeTask)
    protected abstract fun doPlayChange(playing: Boolean)
    protected abstract fun onInfoChanged(delta: LandscapeInfoDelta)

    protected open fun setupCamera() = getView().setCamera(Camera())

    protected open fun onLoad() {
        // A subclass that overrides onLoad must call super, or isLoaded stays false.
        isLoaded = true
    }

    protected open fun doDispose() {
        // Likewise, overrides must call super to set isDisposed.
        isDisposed = true
    }
}

// What the host sets; a change of the wind or of frozen water is dispatched on onChange.
class LandscapeContext(private val vectorScale: Float, private val assetsDir: String, private val canvasTask: Task?) {
    /**
     * Listeners receive the context itself.
     */
    val onChange = Signal()
    private var windSpeed = 0f
    private var frozen = false
    private var navGraph: NavGraph? = null

    fun getVectorScale(): Float = vectorScale
    fun getAssetsDir(): String = assetsDir
    fun getCanvasTask(): Task? = canvasTask
    fun getWindSpeed(): Float = windSpeed
    fun isFrozen(): Boolean = frozen
    fun getNavGraph(): NavGraph? = navGraph
    fun setNavGraph(graph: NavGraph) { navGraph = graph }

    fun setWindSpeed(speed: Float) {
        windSpeed = speed
        // Dispatched even when the value did not change.
        onChange.dispatch(this)
    }

    fun setFrozen(frozen: Boolean) {
        this.frozen = frozen
        onChange.dispatch(this)
    }
}

class LandscapeView(private val landscape: Landscape) {
    val rootPart = GroupPart()
    private val transformState = TransformState()
    private val settings = mutableMapOf<String, Float>()
    var camera = Camera()
        private set
    var cameraName: String? = null
        private set
    var isPreviewMode = false
        private set

    init {
        // The root part attaches while the view is constructed and gets a new container of its
        // own, so parts added to it later attach at once.
        rootPart.attach(this)
    }

    fun setSize(width: Float, height: Float) = settings.putAll(mapOf("width" to width, "height" to height))
    fun setAspectRatio(ratio: Float) { settings["aspectRatio"] = ratio }
    fun setDepthScale(scale: Float) { settings["depthScale"] = scale }
    fun setHorizonDistance(distance: Float) { settings["horizonDistance"] = distance }
    /**
     * Throws until setSize has run. For example, a height of 100 at vector scale 2 gives 200.
     */
    fun getContentHeight(): Float = settings.getValue("height") * getVectorScale()
    fun getLandscapeContext(): LandscapeContext = landscape.getContext()
    fun getVectorScale(): Float = getLandscapeContext().getVectorScale()
    fun getTransformState(): TransformState = transformState
    fun setPreviewMode(preview: Boolean) { isPreviewMode = preview }
    fun setCamera(camera: Camera) { this.camera = camera }
    /**
     * This overload records only the name and leaves the camera object as it is.
     */
    fun setCamera(name: String) { cameraName = name }
}

// A perspective projection through the camera, whose z is the distance of the screen from the eye.
class Projector(private val camera: Camera) {
    /**
     * The factor is camera.z / z. For example, with camera x=-260 and z=1480, a point at x=0 and
     * depth 740 projects to 260 * 1480 / 740 = 520.
     */
    fun projectX(x: Float, z: Float): Float = (x - camera.x) * camera.z / z
    fun projectY(y: Float, z: Float): Float = (y - camera.y) * camera.z / z
}

// Set by the user's pan and zoom gestures while it is editable.
class TransformState {
    val panStateSignal = Signal()
    val transformingSignal = Signal()
    var isEditable = false
        private set
    private var panning = false
    private var transforming = false

    fun isPanning(): Boolean = panning
    fun isTransforming(): Boolean = transforming
    fun setEditable(editable: Boolean) { isEditable = editable }

    fun pan(active: Boolean) {
        // Gestures are ignored, and no signal is sent, unless the state is editable.
        if (!isEditable) return
        panning = active
        panStateSignal.dispatch(active)
    }

    fun zoom(active: Boolean) {
        if (!isEditable) return
        transforming = active
        transformingSignal.dispatch(active)
    }
}
