/*
 * Wraps native WGPU render pipeline handles together with their shader modules and layouts so they
 * can be released as one unit. It also turns Kotlin enum and set descriptions into the integer
 * codes and bit masks the WGPU C API takes. Creation runs through wgpuValidationScope: it pushes a
 * device error scope, runs the building code with a scoped allocator, then pops the scope and
 * turns any reported error into a failed Result.
 */
package vet.inpulse.krafiks.wgpu

import com.example.myapplication.ShaderSource
import ffi.JvmNativeAddress
import io.dalbeto.wgpu.WGPUBindGroupLayout
import io.dalbeto.wgpu.WGPUPipelineLayout
import io.dalbeto.wgpu.WGPURenderPipeline
import io.dalbeto.wgpu.WGPUShaderModule
import io.dalbeto.wgpu.wgpuBindGroupLayoutRelease
import io.dalbeto.wgpu.wgpuPipelineLayoutRelease
import io.dalbeto.wgpu.wgpuRenderPipelineRelease
import io.dalbeto.wgpu.wgpuShaderModuleRelease
import ffi.ArrayHolder
import ffi.MemoryAllocator
import ffi.memoryScope
import ffi.toKString
import io.dalbeto.wgpu.WGPUBindGroupLayoutDescriptor
import io.dalbeto.wgpu.WGPUBindGroupLayoutEntry
import io.dalbeto.wgpu.WGPUDevice
import io.dalbeto.wgpu.WGPUPipelineLayoutDescriptor
import io.dalbeto.wgpu.WGPUPopErrorScopeCallback
import io.dalbeto.wgpu.WGPUStringView
import io.dalbeto.wgpu.wgpuDeviceCreateBindGroupLayout
import io.dalbeto.wgpu.wgpuDevicePopErrorScope
import io.dalbeto.wgpu.wgpuDevicePushErrorScope

/**
 * Holds every native handle the pipeline was built from, and close releases each of them, so none
 * of these handles should be used after close.
 */
class RenderPipeline internal constructor(
    val pipeline: WGPURenderPipeline,
    val vertexShaderModule: WGPUShaderModule,
    val fragmentShaderModule: WGPUShaderModule,
    val bindGroupLayouts: List<WGPUBindGroupLayout>,
    val pipelineLayout: WGPUPipelineLayout?,
) : AutoCloseable {

    companion object {
        // Builds the pipeline inside a WGPU validation error scope.
        fun create(
            device: JvmNativeAddress,
            source: ShaderSource,
            topology: TopologyDescription,
            colorTargets: List<ColorTargetDescription> = listOf(),
            buffers: List<BufferDescription> = listOf(),
            pipelineLayout: PipelineLayout? = null,
            multisampleCount: Int = 1,
            errorScopeCallback: ErrorScopeCallback = ErrorScopeCallback()

        ): Result<RenderPipeline> {
            // All the settings go to RenderPipelineCreateLambda, which runs as the scope's block,
            // and a validation error reported by the device replaces its result with a failure.
            return wgpuValidationScope(
                device,
                errorScopeCallback,
                RenderPipelineCreateLambda(source, buffers, pipelineLayout, device, topology, multisampleCount, colorTargets)
            )
        }
    }

    /**
     * Releases the pipeline layout and the bind group layouts first, then both shader modules, and
     * the render pipeline last.
     */
    override fun close() {
        pipelineLayout?.let { wgpuPipelineLayoutRelease(it) }
        for (bindGroupLayout in bindGroupLayouts) {
            bindGroupLayout?.let { wgpuBindGroupLayoutRelease(it) }
        }
        wgpuShaderModuleRelease(fragmentShaderModule)
        wgpuShaderModuleRelease(vertexShaderModule)
        wgpuRenderPipelineRelease(pipeline)
    }
}

/**
 * The when is exhaustive, so a new BlendFactor constant stops compiling until it is given its WGPU
 * value here.
 */
internal fun BlendFactor.toWGPU(): Int = when (this) {
    BlendFactor.Zero -> 0x00000001
    BlendFactor.One -> 0x00000002
    BlendFactor.Src -> 0x00000003
    BlendFactor.OneMinusSrc -> 0x00000004
    BlendFactor.SrcAlpha -> 0x00000005
    BlendFactor.OneMinusSrcAlpha -> 0x00000006
    BlendFactor.Dst -> 0x00000007
    BlendFactor.OneMinusDst -> 0x00000008
    BlendFactor.DstAlpha -> 0x00000009
    BlendFactor.OneMinusDstAlpha -> 0x0000000A
    BlendFactor.SrcAlphaSaturated -> 0x0000000B
    BlendFactor.Constant -> 0x0000000C
    BlendFactor.OneMinusConstant -> 0x0000000D
    BlendFactor.Src1 -> 0x0000000E
    BlendFactor.OneMinusSrc1 -> 0x0000000F
    BlendFactor.Src1Alpha -> 0x00000010
    BlendFactor.OneMinusSrc1Alpha -> 0x00000011
}

internal fun BlendOperation.toWGPU(): Int = when (this) {
    BlendOperation.Add -> 0x00000001
    BlendOperation.Subtract -> 0x00000002
    BlendOperation.ReverseSubtract -> 0x00000003
    BlendOperation.Min -> 0x00000004
    BlendOperation.Max -> 0x00000005
}

/**
 * ORs in one bit per channel, so an empty set gives 0; for example {Red, Alpha} gives 0x1 or 0x8 =
 * 0x9.
 */
internal fun Set<ColorChannel>.toWGPUColorChannelFlags(): ULong {
    var mask: ULong = 0u
    for (channel in this) {
        mask = when (channel) {
            ColorChannel.Red   -> mask or 0x00000001u
            ColorChannel.Green -> mask or 0x00000002u
            ColorChannel.Blue  -> mask or 0x00000004u
            ColorChannel.Alpha -> mask or 0x00000008u
        }
    }
    return mask
}
/**
 * Same bit-OR scheme as the color mask, so {Vertex, Fragment} gives 0x1 or 0x2 = 0x3.
 */
internal fun Set<ShaderStage>.toWGPUShaderStageFlags(): ULong {
    var flags: ULong = 0u
    for (stage in this) {
        flags = when (stage) {
            ShaderStage.Vertex   -> flags or 0x00000001u
            ShaderStage.Fragment -> flags or 0x00000002u
            ShaderStage.Compute  -> flags or 0x00000004u
        }
    }
    return flags
}

internal fun <T : Any> wgpuValidationScope(device: WGPUDevice, errorScopeCallback: ErrorScopeCallback, block: (WGPUDevice, MemoryAllocator) -> T): Result<T> {
    // The callback below overwrites both values; while error is still 1, the block's own result is
    // kept.
    var messageOrNull: String? = "";

    var error: Int = 1;

    // The scope is pushed before the block runs, so errors the device raises while the block
    // builds objects are collected by this scope.
    wgpuDevicePushErrorScope(device, 1)

    // runCatching turns an exception from the block into a failed Result, so the scope below is
    // still popped.
    val res = runCatching {
        memoryScope { alloc ->
            run {
                block(device, alloc)
            }
        }
    }

    with(errorScopeCallback) {
        // Swaps in a capturing callback only for this pop and restores the saved one afterwards,
        // so the caller's ErrorScopeCallback keeps its own callback.
        val savcb = this.realCb
        errorScopeCallback.realCb = WGPUPopErrorScopeCallback { status: Int, errorType: Int, message: WGPUStringView?, userdata1: JvmNativeAddress?, userdata2: JvmNativeAddress? ->
            error = errorType
            messageOrNull = message?.data?.toKString(message.length)
        }
        wgpuDevicePopErrorScope(device, this.callbackInfo)
        errorScopeCallback.realCb = savcb
    }

    // With error still 1, res is returned unchanged, so an exception from the block still
    // surfaces; any other error type discards res and fails with the device's message.
    return if (error == 1){
        res
    } else {
        Result.failure(IllegalArgumentException(messageOrNull))
    }
}

/**
 * Fills the descriptor from a PipelineLayout by creating one bind group layout per description and
 * returns the created handles, which this function does not release.
 */
internal fun WGPUPipelineLayoutDescriptor.apply(device: WGPUDevice, scope: MemoryAllocator, layout: PipelineLayout): List<WGPUBindGroupLayout?> {
    this.label.setLabel(scope, layout.label)
    this.bindGroupLayoutCount = layout.bindGroupLayouts.size.toULong()
    val bgl = layout.bindGroupLayouts.map {
        val descriptor = WGPUBindGroupLayoutDescriptor.allocate(scope)
        descriptor.label.setLabel(scope, it.label)
        descriptor.entryCount = it.entries.size.toULong()
        // Each entry is filled from the description at the same index, with visibility converted
        // to WGPU shader stage flags.
        descriptor.entries = WGPUBindGroupLayoutEntry.allocateArray(scope, it.entries.size.toUInt()) { i, next ->
            val e = it.entries[i.toInt()]
            next.binding = e.binding.toUInt()
            next.visibility = e.visibility.toWGPUShaderStageFlags()
            e.resource.set(next)
        }
        wgpuDeviceCreateBindGroupLayout(device, descriptor)
    }
    // Handles are packed as 8-byte addresses, so three layouts need 24 bytes and the third goes at
    // offset 16.
    val a = scope.allocateBuffer((layout.bindGroupLayouts.size * 8).toULong())
    for(i in layout.bindGroupLayouts.indices) {
        val p = bgl[i]!!.handler
        val no = i.toUInt()
        a.writeLong(p.address(), (no * 8u).toULong())
    }
    this.bindGroupLayouts = ArrayHolder(a.handler)
    return bgl
}
