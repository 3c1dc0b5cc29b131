package vet.inpulse.krafiks.wgpu

import ffi.JvmNativeAddress

/**
 * Base app for WGPU/Krafiks rendering with a small lifecycle.
 * Stores only data, lifecycle, and a simple state enum.
 */
open class RenderApp<T> {
    /**
     * This moves from NONE to CREATED on create and to RUNNING on the first resize, and destroy
     * resets it to NONE.
     */
    var state: AppState = AppState.NONE

    var width: Int = 0
    var height: Int = 0

    open fun create(
        device: JvmNativeAddress,
        textureFormat: TextureFormat,
        sampleCount: Int,
    ) {

        state = AppState.CREATED
    }

    open fun destroy() {
        state = AppState.NONE
    }

    /**
     * Subclasses that override this should call super, since only this implementation stores the
     * size and marks the app RUNNING.
     */
    open fun resize(
        width: Int,
        height: Int,
        flipY: Boolean = false,
    ) {
        this.width = width
        this.height = height
        state = AppState.RUNNING

    }
}
