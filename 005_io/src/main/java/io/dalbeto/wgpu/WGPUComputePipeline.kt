/*
 * Gives a native address a distinct type for compute pipeline handles.
 */
package io.dalbeto.wgpu

import ffi.JvmNativeAddress

@JvmInline
value class WGPUComputePipeline(
    val handler: JvmNativeAddress
) {

}
