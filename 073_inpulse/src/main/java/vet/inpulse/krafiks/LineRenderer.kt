package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4

/**
 * Points pile up in one buffer until reset, so a renderer can draw the same line in several render
 * calls.
 */
interface LineRenderer {
    /**
     * The color for the thickness offset by -[lineThickness] / 2
     */
    var lineColorMin: Float4

    /**
     * The value used to determine the interpolation between [lineColorMin] and [lineColorMax];
     * must be in range [0..1] where 1 represents all [lineColorMax] and 0 represents all [lineColorMin]
     */
    var lineValueMin: Float

    /**
     * The color for the thickness offset by [lineThickness] / 2
     */
    var lineColorMax: Float4

    /**
     * The value used to determine the interpolation between [lineColorMin] and [lineColorMax];
     * must be in range [0..1] where 1 represents all [lineColorMax] and 0 represents all [lineColorMin]
     */
    var lineValueMax: Float

    /**
     * An arbitrary thickness of the line
     */
    var lineThickness: Float

    /**
     * Adds a point which will be appended to a shared buffer. Call [reset] to invalidate.
     */
    fun addPoint(x: Float, y: Float)

    /**
     * Resets all vertex elements
     */
    fun reset()

    /**
     * Draws all accumulated vertex elements
     */
    fun render(camera: Camera, model: Mat4, strip: Boolean = true, cap: Boolean = true)

    /**
     * Releases any resources used by this renderer
     */
    fun release()
}
