/*
 * Models water as a surface of texture sheets plus an optional reflection. A WaterPart builds its
 * sheets and finds its reflection when attached. It then computes the wave parameters once, and
 * again after every context change, applying them to each sheet in the list. WaterSheet is a data
 * class, so cloneSheet gives a new sheet with equal fields and the same texture reference.
 */
package water

import parts.Part
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture

enum class WaterType { POND }

data class WaterSheet(
    val texture: Texture,
    var duration: Long = 0L,
    var length: Float = 0f,
    @JvmField var step: Float = 0f,
    @JvmField var angle: Float = 0f,
    @JvmField var height: Float = 0f,
    @JvmField var x: Float = 0f,
    @JvmField var width: Float = 0f,
    @JvmField var near: Float = 0f,
    @JvmField var far: Float = 0f,
    @JvmField var waveAmplitude: Float = 0f,
    @JvmField var speedFactor: Float = 0f,
) {
    fun setStep(step: Float) { this.step = step }
    fun setAngle(angle: Float) { this.angle = angle }
    fun setHeight(height: Float) { this.height = height }
    fun setX(x: Float) { this.x = x }
    fun setWidth(width: Float) { this.width = width }
    fun setNear(near: Float) { this.near = near }
    fun setFar(far: Float) { this.far = far }
    fun setWaveAmplitude(amplitude: Float) { waveAmplitude = amplitude }
    fun setSpeedFactor(factor: Float) { speedFactor = factor }
}

class WaterSurface {
    private var bounds: Rectangle? = null
    private var reflection: DisplayObject? = null
    /**
     * The main sheet is held apart from the sheets list.
     */
    private var mainSheet: WaterSheet? = null
    val sheets = mutableListOf<WaterSheet>()

    fun setBounds(bounds: Rectangle) { this.bounds = bounds }
    fun setReflection(reflection: DisplayObject) { this.reflection = reflection }
    fun getMainSheet(): WaterSheet? = mainSheet
    fun setMainSheet(sheet: WaterSheet) { mainSheet = sheet }
    fun addSheet(sheet: WaterSheet) { sheets.add(sheet) }
}

// The sheets are made on attach and get their wave params again on every change of the context.
abstract class WaterPart(path: String, private val reflectionName: String?) : Part(path) {
    private val waterSurface = WaterSurface()
    private var waterType = WaterType.POND
    private var distanceRange = 0f..0f
    private var reflectionDistance = 0f
    var secondSheetEnabled = true

    fun getWaterSurface(): WaterSurface = waterSurface
    fun setWaterType(type: WaterType) { waterType = type }
    fun isFrozen(): Boolean = getLandscapeContext().isFrozen()
    fun setDistanceRange(near: Float, far: Float) { distanceRange = near..far }
    fun setReflectionDistance(distance: Float) { reflectionDistance = distance }
    fun cloneSheet(sheet: WaterSheet): WaterSheet = sheet.copy()

    override fun doAttach() {
        createWaterSheet()
        attachReflection()
        // The listener lambda is not kept anywhere, so it cannot be removed and stays for the
        // context's lifetime.
        getLandscapeContext().onChange.add { updateParams() }
        // The first call gives the sheets their parameters before any change arrives.
        updateParams()
    }

    private fun updateParams() {
        updateWaterParams()
        // Only sheets in the list are updated, so the main sheet is reached only when it was also
        // added to the list.
        waterSurface.sheets.forEach { applyWaterParams(it) }
    }

    protected abstract fun createWaterSheet()
    protected abstract fun updateWaterParams()
    protected abstract fun applyWaterParams(sheet: WaterSheet)

    protected open fun attachReflection() {
        val name = reflectionName ?: return
        // The reflection is looked up by name among the children of the display object's parent,
        // and stays unset when there is no such child.
        checkNotNull(displayObject).requireParent().getChildByNameOrNull(name)?.let { waterSurface.setReflection(it) }
    }
}
