/*
 * Keeps a 2D orthographic camera made of a look-at view and a projection, and caches the combined
 * matrix and the view's inverse. setPixelOrtho recomputes view, vp and viewInverse together.
 * Assigning eye, target, up or projection directly leaves those cached matrices unchanged.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.inverse
import dev.romainguy.kotlin.math.lookAt
import dev.romainguy.kotlin.math.ortho

/**
 * A Camera provides a simple 2D view of an area of 2D space based on a simple orthogonal projection.
 *
 * The "viewInverse" gives a simple way to unproject from the view back into the projection of a known point.
 */
class Camera(
    var width: Float,
    var height: Float,

    var eye: Float3 = Float3(0f, 0f, 0f),
    var target: Float3 = Float3(0f, 0f, 0f),
    var up: Float3 = Float3(0f, -1f, 0f),
    var projection: Mat4 = ortho(0f, 1f, 0f, 1f, -1f, 1f)
) {

    var view: Mat4 = lookAt(eye, target, up)
        private set
    var viewInverse: Mat4 = inverse(view)
        private set
    /**
     * Computed once from the constructor arguments; isInView tests points through it.
     */
    var vp: Mat4 = projection * view
        private set

    fun setPixelOrtho(width: Float, height: Float, topLeft: Float2 = Float2(0f, 0f), flipY: Boolean = false) {
        this.width = width
        this.height = height
        // With flipY false, the projection runs from bottom 0 to top -height; flipY swaps the two.
        val t = -height
        val b = 0f
        eye = Float3(topLeft.x, topLeft.y, 0f)
        target = Float3(topLeft.x, topLeft.y, -1f)
        up = Float3(0f, -1f, 0f)
        projection = ortho(0f, -width, if (flipY) t else b, if (flipY) b else t, -1000f, 1000f)
        view = lookAt(eye, target, up)
        vp = projection.toM4().times(view.toM4()).toMat4()
        viewInverse = view.toM4().inverse().toMat4()

    }


    /**
     * Only x and y are checked against [-1, 1], with no divide by w, so depth never hides a point.
     */
    fun isInView(point: Float4): Boolean {
        val projectedPoint = vp.times(point)
        return projectedPoint.x in -1f..1f &&
                projectedPoint.y in -1f..1f
    }

    fun isInView(point: Float3): Boolean {
        return isInView(point.toFloat4(1f))
    }

    fun isInView(point: Float2): Boolean {
        return isInView(Float4(point.x, point.y, 0f, 1f))
    }

    fun isInView(x: Float, y: Float): Boolean {
        return isInView(Float4(x, y, 0f, 1f))
    }

    /**
     * Applies only the view inverse, not the projection inverse, so the input is taken as
     * view-space x and y with z 0.
     */
    fun unproject(point: Float2): Float4 {
        val point4 = Float4(point.x, point.y, 0f, 1f)
        return viewInverse * point4
    }
}
