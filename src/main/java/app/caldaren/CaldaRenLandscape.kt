/*
 * Builds a pond landscape scene. doInit creates the LandscapeView and a "season" group holding
 * sky, life layer, balloons, crow and fairies; it puts the water part, ground, fences and bank
 * inside the life layer and adds the foreground straight to the view root. The wind model and
 * sound controller are created in doInit, follow play state in doPlayChange and are released in
 * doDispose, so doInit must run before those two. A hand-placed navigation graph is registered
 * during init, and onLoad and onInfoChanged read a "navGraph" flag from the info's custom JSON to
 * toggle an overlay drawing that graph into the life container.
 */
package app.caldaren

import balloons.BalloonsPart
import fairies.FairiesPart
import fonts.FontRegistry
import geom.Camera
import geom.Point
import graph.NavGraph
import parts.BirdPart
import parts.ForegroundPart
import parts.GroundPart
import parts.GroupPart
import parts.StaticObjectPart
import range.FloatRange
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.Circle
import rs.lib.mp.pixi.Line
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskWatcher
import scene.Landscape
import scene.LandscapeView
import sound.SoundController
import text.FontStyle
import text.TextFieldFactory
import wind.WindModel
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class CaldaRenLandscape : Landscape() {
    /**
     * Assigned in doInit; setDebugVisible reads its container, so toggling the overlay before
     * doInit throws.
     */
    lateinit var life: PondLife
    private var foreground: ForegroundPart? = null
    private var balloons: BalloonsPart? = null
    private lateinit var soundController: SoundController
    private lateinit var windModel: WindModel
    /**
     * ORed with the JSON flag in refreshNavGraph, so when true the overlay shows whatever the info
     * says.
     */
    var forceNavGraph = false
        private set
    /**
     * Last state applied by setDebugVisible, which lets repeated calls with the same value return
     * at once.
     */
    private var debugVisible = false

    /**
     * Each node's first coordinate is scaled by getScale() and the second is not; the overlay
     * later uses them as world X and world Z. With getScale() at 2, node 0 sits at (-160, 326).
     */
    private fun createNavGraph(): NavGraph {
        val navGraph = NavGraph()
        navGraph.addNode(24, Point(getScale() * -698.0f, 325.0f))
        navGraph.addNode(5, Point(getScale() * -190.0f, 319.0f))
        navGraph.addNode(0, Point(getScale() * -80.0f, 326.0f))
        navGraph.addNode(23, Point(getScale() * 10.0f, 317.0f))
        navGraph.addNode(1, Point(getScale() * 138.0f, 317.0f))
        navGraph.addNode(21, Point(getScale() * 385.0f, 333.0f))
        navGraph.addNode(22, Point(getScale() * 850.0f, 382.0f))
        navGraph.addNode(33, Point(getScale() * -480.0f, 365.0f))
        navGraph.addNode(10, Point(getScale() * -220.0f, 680.0f))
        navGraph.addNode(12, Point(getScale() * -265.0f, 530.0f))
        navGraph.addNode(14, Point(getScale() * -305.0f, 610.0f))
        navGraph.addNode(15, Point(getScale() * -300.0f, 680.0f))
        navGraph.addNode(11, Point(getScale() * 158.0f, 680.0f))
        navGraph.addNode(29, Point(getScale() * 331.0f, 680.0f))
        navGraph.addNode(30, Point(getScale() * 450.0f, 680.0f))
        navGraph.addNode(31, Point(getScale() * 800.0f, 680.0f))
        navGraph.addNode(32, Point(getScale() * 1800.0f, 680.0f))
        navGraph.addNode(37, Point(getScale() * -840.0f, 690.0f))
        navGraph.addNode(38, Point(getScale() * -1100.0f, 690.0f))
        navGraph.addNode(39, Point(getScale() * -1400.0f, 690.0f))
        navGraph.addNode(13, Point(getScale() * 180.0f, 610.0f))
        navGraph.addNode(20, Point(getScale() * 150.0f, 520.0f))
        navGraph.addNode(25, Point(getScale() * 210.0f, 520.0f))
        navGraph.addNode(26, Point(getScale() * 270.0f, 520.0f))
        navGraph.addNode(26, Point(getScale() * 270.0f, 520.0f))
        navGraph.addNode(27, Point(getScale() * 0.0f, 680.0f))
        navGraph.addNode(28, Point(getScale() * 636.0f, 616.0f))
        navGraph.addNode(9, Point(getScale() * -190.0f, 455.0f))
        navGraph.addNode(34, Point(getScale() * -83.0f, 455.0f))
        navGraph.addNode(2, Point(getScale() * 45.0f, 455.0f))
        navGraph.addNode(3, Point(getScale() * 109.0f, 460.0f))
        navGraph.addNode(18, Point(getScale() * 226.0f, 450.0f))
        navGraph.addNode(35, Point(getScale() * -123.0f, 363.0f))
        navGraph.addNode(7, Point(getScale() * -316.0f, 505.0f))
        navGraph.addNode(8, Point(getScale() * -700.0f, 670.0f))
        navGraph.addNode(36, Point(getScale() * -469.0f, 660.0f))
        // Edges refer to node ids, which are not in insertion order.
        navGraph.addEdge(0, 23)
        navGraph.addEdge(23, 1)
        navGraph.addEdge(1, 21)
        navGraph.addEdge(21, 22)
        navGraph.addEdge(0, 2)
        navGraph.addEdge(2, 3)
        navGraph.addEdge(3, 1)
        navGraph.addEdge(24, 5)
        navGraph.addEdge(5, 0)
        navGraph.addEdge(5, 7)
        navGraph.addEdge(7, 8)
        navGraph.addEdge(7, 9)
        navGraph.addEdge(7, 36)
        navGraph.addEdge(9, 34)
        navGraph.addEdge(34, 2)
        navGraph.addEdge(3, 18)
        navGraph.addEdge(5, 33)
        navGraph.addEdge(34, 35)
        navGraph.addEdge(9, 12)
        navGraph.addEdge(12, 14)
        navGraph.addEdge(14, 15)
        navGraph.addEdge(15, 10)
        navGraph.addEdge(10, 11)
        navGraph.addEdge(11, 29)
        navGraph.addEdge(29, 30)
        navGraph.addEdge(30, 31)
        navGraph.addEdge(31, 32)
        navGraph.addEdge(15, 37)
        navGraph.addEdge(37, 38)
        navGraph.addEdge(38, 39)
        navGraph.addEdge(11, 13)
        navGraph.addEdge(13, 20)
        navGraph.addEdge(20, 3)
        navGraph.addEdge(20, 25)
        navGraph.addEdge(25, 26)
        return navGraph
    }

    /**
     * When the vector scale equals the divisor the factor is 1 and node X values are used as
     * written.
     */
    private fun getScale(): Float = getView().getVectorScale() / 1.3333334f

    /**
     * Both fields are lateinit, so this throws if doInit never ran.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val world = LandscapeView(this)
        world.setSize(30.0f, 18.0f)
        world.setAspectRatio(1.8958334f)
        world.setDepthScale(1.0f)
        world.setHorizonDistance(1200.0f)
        // The view must be set before createNavGraph below, because getScale() reads getView().
        setView(world)

        // Sky, life, balloons, crow and fairies go into this group; the foreground is added to the
        // view root instead.
        val root = GroupPart().also { it.setFolder("season") }
        world.rootPart.add(root)

        // Created before the sound controller, which is given this same model.
        val windModel = WindModel()
        windModel.attach(getContext())
        windModel.setPlay(isPlay())
        this.windModel = windModel

        val sky = PondSky()
        sky.setDistance(2000.0f)
        root.add(sky)

        // The graph is built and stored once; the debug overlay later reads it back from the
        // view's landscape context.
        setNavGraph(createNavGraph())

        val life = PondLife("life")
        this.life = life
        life.setViewDistance(1200.0f)
        root.add(life)

        val balloons = BalloonsPart("balloons", "pond_water")
        // The width scales with the view, e.g. a vector scale of 2 gives 1344.
        balloons.setAreaWidth(672 * world.getVectorScale())
        balloons.setDistance(900.0f)
        root.add(balloons)
        this.balloons = balloons

        val crow = BirdPart(600.0f, "birds", "life")
        crow.birdType = "crow"
        crow.setFlightHeight(125.0f)
        crow.setDistance(850.0f)
        root.add(crow)

        // The pond surface, the water part, ground, fences and bank all live inside the life
        // layer, whose container also receives the debug actors.
        val pond = StaticObjectPart("pond_water", 810.0f)
        life.add(pond)
        life.add(CaldaRenPart())

        val ground = GroundPart("ground", 150.0f, 800.0f)
        ground.snowEnabled = true
        life.add(ground)

        life.add(StaticObjectPart("fence3", 770.0f))
        life.add(StaticObjectPart("fence2", 530.0f))

        val areaGround = PondBank(460.0f)
        life.add(areaGround)

        life.add(StaticObjectPart("fenceFront", 450.0f))

        life.add(StaticObjectPart("pond_bottom", 450.0f))
        // 5 + 460.0f evaluates to 465.0f, just past the bank's 460.
        life.add(StaticObjectPart("pond_top", 5 + 460.0f))

        // Added to the view root rather than the season group.
        this.foreground = ForegroundPart("foreground").also {
            it.setSpriteScale(0.6f)
            it.setOffsetY(-200.0f)
            it.setNearZ(180.0f)
            it.setFarZ(850.0f)
            it.texturePath = "landscape/foreground/burdocks"
            it.setViewDistance(2000.0f)
            it.setSeason("summer")
            world.rootPart.add(it)
        }

        val fairies = FairiesPart().also {
            it.yRange = FloatRange(500.0f, 628.0f)
            it.zRange = FloatRange(1200.0f, 2000.0f)
        }
        root.add(fairies)

        val context = getContext()
        val soundController = SoundController(context, windModel)
        // Starts in the current play state; later changes arrive through doPlayChange.
        soundController.setPlay(isPlay())
        soundController.start()
        this.soundController = soundController
    }

    /**
     * Keeps wind and sound in step with the landscape's play state.
     */
    override fun doPlayChange(playing: Boolean) {
        windModel.setPlay(playing)
        soundController.setPlay(playing)
    }

    /**
     * Adds nothing when there is no canvas task. Otherwise the UI atlas task is created and added
     * to parent only when the canvas task finishes, and only if it succeeded.
     */
    override fun loadUiTasks(parent: CompositeTask) {
        val canvasTask = getContext().getCanvasTask()
        if (canvasTask != null) {
            val canvasWatcher = TaskWatcher(canvasTask)
            canvasWatcher.setOnFinishCallbackFun {
                if (!canvasTask.isSuccess()) {
                    return@setOnFinishCallbackFun
                }
                val ui = AtlasLoadTask(getRenderer(), "${getAssetsDir()}/ui", 2)
                parent.add(ui)
                setUiLoadTask(ui)
            }
            parent.add(canvasWatcher)
        }
    }

    /**
     * With a vector scale of 1 the camera sits at (-130, half the content height, 740).
     */
    override fun setupCamera() {
        super.setupCamera()
        val world = getView()
        val camera = Camera()
        camera.setX(getView().getVectorScale() * -130.0f)
        camera.setY(getView().getContentHeight() / 2.0f)
        camera.setZ(740 * getView().getVectorScale())
        camera.setFovX(300.0f)
        camera.setFovY(300.0f)
        world.setCamera(camera)
    }

    /**
     * Any info change re-reads the flag, so editing the custom JSON shows or hides the overlay.
     */
    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        refreshNavGraph()
    }

    override fun onLoad() {
        super.onLoad()
        refreshNavGraph()
    }

    private fun refreshNavGraph() {
        // Throws IllegalStateException if no info is set; a missing "navGraph" key counts as
        // false.
        val info = checkNotNull(getInfo())
        val json = info.getCustomJson()
        setDebugVisible(JsonUtil.getBoolean(json, "navGraph", false) || forceNavGraph)
    }

    // Shows or hides the debug view of the nav graph; it is built the first time it is shown.
    private fun setDebugVisible(visible: Boolean) {
        if (debugVisible == visible) return
        debugVisible = visible

        val container = life.getContainer()

        // Records whether actors already exist, so a later showing reuses them instead of adding
        // duplicates.
        var found = false
        for (child in container.getChildren()) {
            if (child.name == "debug_edge" || child.name == "debug_node") {
                child.setVisible(visible)
                found = true
            }
        }

        // Hiding only needs the loop above; building happens only the first time the overlay is
        // shown.
        if (!visible) return
        if (found) return

        val context = getView().getLandscapeContext()
        // Read from the view's landscape context rather than from a field of this class.
        val graph = checkNotNull(context.getNavGraph())
        val n = graph.getEdgeCount()
        for (i in 0 until n) {
            val edge = checkNotNull(graph.getEdge(i))
            val node0 = graph.getNode(edge.getFrom()).getPosition()
            val node1 = graph.getNode(edge.getTo()).getPosition()
            val line = Line()
            line.setColor(0xffffff)
            line.setAlpha(0.15f)
            // X is projected from both the node's X and its depth, and Y is projected at ground
            // height 0, so each edge lies on the ground plane.
            line.setStart(Point(getProjector().projectX(node0.getCoords()[0], node0.getCoords()[1]), getProjector().projectY(0.0f, node0.getCoords()[1])))
            line.setEnd(Point(getProjector().projectX(node1.getCoords()[0], node1.getCoords()[1]), getProjector().projectY(0.0f, node1.getCoords()[1])))
            line.setThickness(1.0f)
            val lineActor = LandscapeActor(getView(), line)
            lineActor.name = "debug_edge"
            container.addChild(lineActor)
        }
        // Each node gets a circle actor at world (x, 0, z), with z-order updating on, and a child
        // label showing its id.
        for ((id, node) in graph.getNodes()) {
            val position = node.getPosition()
            val dot = Circle()
            dot.setColor(0xffffff)
            dot.setAlpha(0.15f)
            dot.setRadius(15.0f)
            val dotActor = LandscapeActor(getView(), dot)
            dotActor.name = "debug_node"
            dotActor.setZOrderUpdateEnabled(true)
            dotActor.setWorldX(position.getCoords()[0])
            dotActor.setWorldY(0.0f)
            dotActor.setWorldZ(position.getCoords()[1])
            container.addChild(dotActor)

            val textFormat = FontStyle(FontRegistry.getDefault(), 25)
            val textField = TextFieldFactory.create(textFormat)
            textField.setText(id.toString())
            // With radius 15 the label is offset by -7.5 in X and -11.25 in Y (15 × 6 / 8) from
            // the dot.
            textField.setX(-dot.getRadius() / 2)
            textField.setY(-dot.getRadius() * 6 / 8)
            textField.setPivotY(dot.getPivotY())
            textField.setColor(0)
            textField.setAlpha(0.7f)
            // Called after every property is set and before the label is attached to the dot.
            textField.update()
            dotActor.addChild(textField)
        }
    }
}
