package vet.inpulse.krafiks.wgpu

import ffi.JvmNativeAddress

/**
 * An extension to [RenderApp] which exposes utilities and a render pass for `wgpu`.
 */
@OptIn(ExperimentalUnsignedTypes::class)
open class WgpuApp<T> : RenderApp<T>() {
    /**
     * The background clear color's red component.
     */
    var clearR = 0.0

    /**
     * The background clear color's green component.
     */
    var clearG = 0.0

    /**
     * The background clear color's blue component.
     */
    var clearB = 0.0

    /**
     * The background clear color's alpha component.
     */
    var clearA = 1.0

    /**
     * Handler to be implemented by the [WgpuApp] which is run immediately before [draw].
     */
    open fun beforeDraw(state: T) {}

    /**
     * Handler to be implemented by the [WgpuApp] which draws.
     *
     * @param state The user-defined state.
     * @param device The wgpu device. Corresponds to the C type `WGPUDevice`.
     * @param queue The wgpu queue. Corresponds to the C type `WGPUQueue`.
     * @param renderPass The wgpu render pass. Corresponds to the C type `WGPURenderPassEncoder`.
     * @param time The time since renderer initialization.
     */
    open fun draw(
        state: T,
        device: JvmNativeAddress,
        queue: JvmNativeAddress,
        renderPass: JvmNativeAddress,
        time: ULong
    ) {
    }
}
