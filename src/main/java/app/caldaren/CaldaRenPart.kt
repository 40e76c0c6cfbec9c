/*
 * Sets up the pond's water surface. createWaterSheet sizes the surface from a fixed rectangle
 * scaled by the vector scale and builds a main sheet from the shared landscape water texture, plus
 * a narrower cloned sheet when secondSheetEnabled is set. Wave amplitude and speed factor come
 * from the landscape wind speed; updateWaterParams applies them to the main sheet, while
 * applyWaterParams applies them to a given sheet with the amplitude raised 2.5 times.
 * attachReflection looks for a sibling named "topReflection" and uses it as the reflection when
 * present.
 */
package app.caldaren

import engine.Engine
import interpolation.InterpolationPoint
import interpolation.Interpolator
import mathutil.RangeMath
import rs.lib.mp.pixi.Rectangle
import water.WaterPart
import water.WaterSheet
import water.WaterType

class CaldaRenPart : WaterPart("pond_water/water_part", null) {
    /**
     * Maps absolute wind speed to a raw amplitude: 0.002 at rest, 0.004 at 10, then down to 0.001
     * at 15.
     */
    private val waveCurve = Interpolator(
        arrayOf(
            InterpolationPoint(0.0f, 0.002f),
            InterpolationPoint(10.0f, 0.004f),
            InterpolationPoint(15.0f, 0.001f),
        )
    )

    init {
        setWaterType(WaterType.POND)
    }

    /**
     * Linear from wind 0–20 to 0.4–0.7, so a wind speed of 10 gives 0.55.
     */
    private fun computeSpeedFactor(): Float {
        return RangeMath.map(getLandscapeContext().getWindSpeed(), 0.0f, 20.0f, 0.4f, 0.7f)
    }

    /**
     * A frozen pond gets zero amplitude. Otherwise wind 10 gives 0.004 × 0.03 = 0.00012, and
     * applyWaterParams turns that into 0.0003.
     */
    private fun computeWaveAmplitude(): Float {
        val speed = getLandscapeContext().getWindSpeed()
        if (isFrozen()) {
            return 0.0f
        }
        val curveValue = waveCurve.interpolate(Math.abs(speed))
        return curveValue * 0.03f
    }

    override fun createWaterSheet() {
        // Every pixel size below is multiplied by s, while near, far, angle and length stay
        // unscaled.
        val s = getVectorScale()
        val rect = Rectangle(
            SHEET_BOUNDS.getX() * s,
            SHEET_BOUNDS.getY() * s,
            SHEET_BOUNDS.getWidth() * s,
            SHEET_BOUNDS.getHeight() * s,
        )
        getWaterSurface().setBounds(rect)

        setDistanceRange(400.0f, 500.0f)
        val landscapeTextures = Engine.getInstance().getAssets().getLandscapeAssets()
        val texture = landscapeTextures.getWaterTexture()
        val sheet = WaterSheet(texture)
        getWaterSurface().setMainSheet(sheet)
        sheet.setStep(5.0f * s)
        sheet.duration = 1800L
        sheet.length = 120.0f
        sheet.setAngle(120.0f)
        sheet.setHeight(210.0f * s)
        // 165 is half of the 330 sheet width, matching the bounds' width.
        sheet.setX(165.0f * s)
        sheet.setWidth(330.0f * s)
        sheet.setNear(300.0f)
        sheet.setFar(920.0f)
        if (secondSheetEnabled) {
            // The clone starts from the main sheet's settings, and only width, far and length are
            // overridden.
            val reflection = cloneSheet(sheet)
            reflection.setWidth(40.0f * s)
            reflection.setFar(920.0f)
            reflection.length = 20.0f
            getWaterSurface().addSheet(reflection)
        }
    }

    override fun applyWaterParams(sheet: WaterSheet) {
        sheet.setWaveAmplitude(computeWaveAmplitude() * 2.5f)
        sheet.setSpeedFactor(computeSpeedFactor())
    }

    override fun updateWaterParams() {
        val waterSheet = checkNotNull(getWaterSurface().getMainSheet())
        waterSheet.setWaveAmplitude(computeWaveAmplitude())
        waterSheet.setSpeedFactor(computeSpeedFactor())
    }

    override fun attachReflection() {
        super.attachReflection()
        // The reflection is looked up among the display object's siblings. If none is named
        // "topReflection", the surface's reflection and distance are left unchanged.
        val parent = checkNotNull(displayObject)
        val reflection = parent.requireParent().getChildByNameOrNull("topReflection")
        if (reflection != null) {
            getWaterSurface().setReflection(reflection)
            setReflectionDistance(500.0f)
        }
    }

    companion object {
        /**
         * Unscaled; createWaterSheet multiplies it by the vector scale each time.
         */
        private val SHEET_BOUNDS = Rectangle(0.0f, 0.0f, 330.0f, 40.0f)
    }
}
