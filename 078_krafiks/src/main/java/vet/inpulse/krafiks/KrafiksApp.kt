package vet.inpulse.krafiks

/**
 * A chart scene drawn by a render thread (WGPU or ANGLE) into an offscreen target.
 *
 * The render thread calls [create] once on its own thread, then for every frame [resize] when the
 * target size differs from [width] x [height], [beforeDraw], clears the target with [clearColor]
 * and calls [draw] with its [Renderer]; [destroy] runs when the thread stops.
 */
open class KrafiksApp<T> {

    /** Clear color of the target, channels in 0..1. */
    data class ClearColor(val r: Double, val g: Double, val b: Double, val a: Double)

    /**
     * Moves from NONE to CREATED in create, to RUNNING in resize and back to NONE in destroy.
     */
    var state = GLESAppState.NONE

    /**
     * 0 until the first resize, so the render thread's size check calls resize on the first frame
     * with a non-empty target.
     */
    var width: Int = 0
    var height: Int = 0

    /**
     * Transparent black until a subclass sets it.
     */
    var clearColor: ClearColor = ClearColor(0.0, 0.0, 0.0, 0.0)

    open fun create() {
        state = GLESAppState.CREATED
    }

    open fun destroy() {
        state = GLESAppState.NONE
    }

    /**
     * Only resize moves the state to RUNNING, so draw calls before the first resize see CREATED.
     */
    open fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
        state = GLESAppState.RUNNING
    }

    /** Updates animations or derived data before [draw]; runs on the render thread. */
    open fun beforeDraw(state: T) {
    }

    /**
     * Records the frame's drawing through [renderer].
     * @param time frame time in milliseconds
     */
    open fun draw(state: T, renderer: Renderer, time: Long) {
    }
}
