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

/**
 * Owns every native handle it holds and releases each one once in close().
 */
class RenderPipeline private constructor(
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
            // Returns a Result instead of throwing, so validation errors reported by the device
            // inside the scope come back to the caller as a failure.
            return wgpuValidationScope(
                device,
                errorScopeCallback,
                createPipelineBlock(source, buffers, pipelineLayout, device, topology, multisampleCount, colorTargets)
            )
        }
    }

    override fun close() {
        // The layout is optional, so there is nothing to release when the pipeline was built
        // without one.
        pipelineLayout?.let { wgpuPipelineLayoutRelease(it) }
        for (bindGroupLayout in bindGroupLayouts) {
            bindGroupLayout?.let { wgpuBindGroupLayoutRelease(it) }
        }
        wgpuShaderModuleRelease(fragmentShaderModule)
        wgpuShaderModuleRelease(vertexShaderModule)
        // The pipeline handle is released last, after the shader modules, bind group layouts and
        // pipeline layout it was built from have all been released.
        wgpuRenderPipelineRelease(pipeline)
    }
}
