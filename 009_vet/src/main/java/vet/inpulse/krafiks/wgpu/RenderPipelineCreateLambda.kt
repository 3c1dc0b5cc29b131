/*
 * Builds a WebGPU render pipeline by filling native descriptor structs, allocated from a
 * MemoryAllocator scope, and passing them to the wgpu C functions. RenderPipelineCreateLambda is
 * itself a function of (device, allocator), so a caller can hold it and run it later; invoke hands
 * straight off to createPipeline. That method creates the vertex and fragment shader modules,
 * fills color targets, vertex buffer layouts, an optional pipeline layout, primitive and
 * multisample state, and then creates the pipeline. The native objects go to RenderPipeline on
 * success; on any throw, those already created are released and the error is rethrown.
 */
package vet.inpulse.krafiks.wgpu

import com.example.myapplication.ShaderSource
import ffi.MemoryAllocator
import io.dalbeto.wgpu.WGPUBindGroupLayout
import io.dalbeto.wgpu.WGPUBlendState
import io.dalbeto.wgpu.WGPUColorTargetState
import io.dalbeto.wgpu.WGPUCullMode_Back
import io.dalbeto.wgpu.WGPUCullMode_Front
import io.dalbeto.wgpu.WGPUCullMode_None
import io.dalbeto.wgpu.WGPUDevice
import io.dalbeto.wgpu.WGPUFragmentState
import io.dalbeto.wgpu.WGPUFrontFace_CCW
import io.dalbeto.wgpu.WGPUFrontFace_CW
import io.dalbeto.wgpu.WGPUIndexFormat_Uint16
import io.dalbeto.wgpu.WGPUIndexFormat_Uint32
import io.dalbeto.wgpu.WGPUIndexFormat_Undefined
import io.dalbeto.wgpu.WGPUPipelineLayout
import io.dalbeto.wgpu.WGPUPipelineLayoutDescriptor
import io.dalbeto.wgpu.WGPUPrimitiveTopology_LineList
import io.dalbeto.wgpu.WGPUPrimitiveTopology_LineStrip
import io.dalbeto.wgpu.WGPUPrimitiveTopology_PointList
import io.dalbeto.wgpu.WGPUPrimitiveTopology_TriangleList
import io.dalbeto.wgpu.WGPUPrimitiveTopology_TriangleStrip
import io.dalbeto.wgpu.WGPURenderPipelineDescriptor
import io.dalbeto.wgpu.WGPUSType_ShaderSourceWGSL
import io.dalbeto.wgpu.WGPUShaderModule
import io.dalbeto.wgpu.WGPUShaderModuleDescriptor
import io.dalbeto.wgpu.WGPUShaderSourceWGSL
import io.dalbeto.wgpu.WGPUVertexAttribute
import io.dalbeto.wgpu.WGPUVertexBufferLayout
import io.dalbeto.wgpu.WGPUVertexFormat_Float32
import io.dalbeto.wgpu.WGPUVertexFormat_Float32x2
import io.dalbeto.wgpu.WGPUVertexFormat_Float32x3
import io.dalbeto.wgpu.WGPUVertexFormat_Float32x4
import io.dalbeto.wgpu.WGPUVertexStepMode_Instance
import io.dalbeto.wgpu.WGPUVertexStepMode_Vertex
import io.dalbeto.wgpu.wgpuBindGroupLayoutRelease
import io.dalbeto.wgpu.wgpuDeviceCreatePipelineLayout
import io.dalbeto.wgpu.wgpuDeviceCreateRenderPipeline
import io.dalbeto.wgpu.wgpuDeviceCreateShaderModule
import io.dalbeto.wgpu.wgpuPipelineLayoutRelease
import io.dalbeto.wgpu.wgpuShaderModuleRelease

/**
 * Every struct is allocated from the scope passed to invoke, so each descriptor lives only as long
 * as that scope. The constructor's device is used only for building the bind group layouts; shader
 * modules, the pipeline layout and the pipeline itself come from the device passed to invoke.
 */
internal class RenderPipelineCreateLambda(
    private val shaderSource: ShaderSource,
    private val buffers: List<BufferDescription>,
    private val pipelineLayout: PipelineLayout?,
    private val device: WGPUDevice,
    private val topology: TopologyDescription,
    private val multisampleCount: Int,
    private val colorTargets: List<ColorTargetDescription>
) : (WGPUDevice, MemoryAllocator) -> RenderPipeline {
    /**
     * Implementing the function type lets an instance be passed wherever a (WGPUDevice,
     * MemoryAllocator) -> RenderPipeline lambda is expected.
     */
    override fun invoke(device: WGPUDevice, scope: MemoryAllocator): RenderPipeline {
        return createPipeline(device, scope)
    }

    /**
     * Each native object is created before the next step runs, and each is recorded in a local as
     * soon as it exists so the catch block can release it. A null result from any create call
     * becomes an IllegalStateException through error, which ends up in that same catch.
     */
    private fun createPipeline(d: WGPUDevice, scope: MemoryAllocator): RenderPipeline {
        // These four locals are declared outside the try so the catch block can see which objects
        // were created before the failure.
        var wgpuVertexShaderModule: WGPUShaderModule? = null
        var wgpuFragmentShaderModule: WGPUShaderModule? = null
        var wgpuPipelineLayout: WGPUPipelineLayout? = null
        var wgpuBindGroupLayouts: List<WGPUBindGroupLayout>? = null

        try {
            val bindGroupLayouts = mutableListOf<WGPUBindGroupLayout>()

            // The vertex state is embedded in this descriptor, while the fragment state is
            // allocated separately below and linked by pointer.
            val renderPipelineDescriptor = WGPURenderPipelineDescriptor.allocate(scope)

            // vertex shader
            renderPipelineDescriptor.vertex.apply {
                // create vertex shader module
                WGPUShaderModuleDescriptor.allocate(scope).apply {
                    // The WGSL source is a chained struct: setting its sType and hanging its
                    // handle on nextInChain tells wgpu what kind of source the module descriptor
                    // carries.
                    WGPUShaderSourceWGSL.allocate(scope).apply {
                        this.code.setShaderSource(scope, shaderSource.vertexShaderSource)
                        chain.sType = WGPUSType_ShaderSourceWGSL
                    }.also {
                        nextInChain = it.handler
                    }
                }.also {
                    // The module is stored before the null check, so a failure of the fragment
                    // module later still releases this one.
                    wgpuVertexShaderModule = wgpuDeviceCreateShaderModule(d, it)
                    this@apply.module = wgpuVertexShaderModule ?: error("fail to create shader module")
                }
                // set entry point
                renderPipelineDescriptor.vertex.entryPoint.setShaderSource(scope, shaderSource.vertexShaderEntrypoint)
            }
            // fragment shader
            WGPUFragmentState.allocate(scope).apply {
                // create fragment shader module
                WGPUShaderModuleDescriptor.allocate(scope).apply {
                    WGPUShaderSourceWGSL.allocate(scope).apply {
                        this.code.setShaderSource(scope, shaderSource.fragmentShaderSource)
                        chain.sType = WGPUSType_ShaderSourceWGSL
                    }.also {
                        nextInChain = it.handler
                    }
                }.also {
                    wgpuFragmentShaderModule = wgpuDeviceCreateShaderModule(d, it)
                    this@apply.module = wgpuFragmentShaderModule ?: error("fail to create shader module")
                }
                // set entry point
                this.entryPoint.setShaderSource(scope, shaderSource.fragmentShaderEntrypoint)
                // With no color targets, targetCount and targets are left as the allocator filled
                // them.
                if (colorTargets.isNotEmpty()) {
                    this.targetCount = colorTargets.size.toULong()
                    // The array gets one native struct per description, filled in list order; two
                    // descriptions, for example, give targetCount 2 and a two-element array.
                    this.targets = WGPUColorTargetState.allocateArray(scope, colorTargets.size.toUInt()) { index, target ->
                        val colorTarget = colorTargets[index.toInt()]
                        target.format = colorTarget.format.wgpu
                        // Blend is optional; when it is null, target.blend is not set and keeps
                        // its allocated value.
                        if (colorTarget.blend != null) {
                            val descriptorBlend = colorTarget.blend
                            val blend = WGPUBlendState.allocate(scope)
                            blend.alpha.operation = descriptorBlend.alpha.operation.toWGPU()
                            blend.alpha.srcFactor = descriptorBlend.alpha.sourceFactor.toWGPU()
                            blend.alpha.dstFactor = descriptorBlend.alpha.destinationFactor.toWGPU()
                            blend.color.operation = descriptorBlend.color.operation.toWGPU()
                            blend.color.srcFactor = descriptorBlend.color.sourceFactor.toWGPU()
                            blend.color.dstFactor = descriptorBlend.color.destinationFactor.toWGPU()
                            target.blend = blend
                        }
                        // The write mask is set for every target, whether or not it has a blend.
                        target.writeMask = colorTarget.writeMask.toWGPUColorChannelFlags()
                    }
                }
            }.also {
                renderPipelineDescriptor.fragment = it
            }

            // The vertex buffer layouts are written into the vertex state that was already filled
            // with the shader module above.
            if (buffers.isNotEmpty()) {
                renderPipelineDescriptor.vertex.apply {
                    this.bufferCount = this@RenderPipelineCreateLambda.buffers.size.toULong()
                    // Each buffer description becomes one layout struct, and its attributes become
                    // a nested native array. For example, a 20-byte stride with a Float3 at offset
                    // 0 and a Float2 at offset 12 gives arrayStride 20 and attribute offsets 0 and
                    // 12.
                    this.buffers = WGPUVertexBufferLayout.allocateArray(scope, this@RenderPipelineCreateLambda.buffers.size.toUInt()) { index, layout ->
                        val bufferLayout = this@RenderPipelineCreateLambda.buffers[index.toInt()]
                        layout.stepMode = when (bufferLayout.stepMode) {
                            VertexStepMode.VERTEX -> WGPUVertexStepMode_Vertex
                            VertexStepMode.INSTANCE -> WGPUVertexStepMode_Instance
                        }
                        layout.arrayStride = bufferLayout.stride.toULong()
                        // A buffer with no attributes keeps the allocated attributeCount and
                        // attributes.
                        if (bufferLayout.attributes.isNotEmpty()) {
                            layout.attributeCount = bufferLayout.attributes.size.toULong()
                            layout.attributes = WGPUVertexAttribute.allocateArray(scope, bufferLayout.attributes.size.toUInt()) { index2, attribute ->
                                val attributeLayout = bufferLayout.attributes[index2.toInt()]
                                attribute.format = when (attributeLayout.format) {
                                    AttributeFormat.Float1 -> WGPUVertexFormat_Float32
                                    AttributeFormat.Float2 -> WGPUVertexFormat_Float32x2
                                    AttributeFormat.Float3 -> WGPUVertexFormat_Float32x3
                                    AttributeFormat.Float4 -> WGPUVertexFormat_Float32x4
                                }
                                attribute.offset = attributeLayout.offset.toULong()
                                attribute.shaderLocation = attributeLayout.shaderLocation.toUInt()
                            }
                        }
                    }
                }
            }

            // When no layout is given, or it has no bind group layouts, the pipeline descriptor's
            // layout stays unset and RenderPipeline receives a null layout and an empty list.
            if (pipelineLayout != null && pipelineLayout.bindGroupLayouts.isNotEmpty()) {
                val pipelineLayoutDescriptor = WGPUPipelineLayoutDescriptor.allocate(scope)
                // requireNoNulls throws IllegalArgumentException if any returned bind group layout
                // is null, and that exception goes through the catch block.
                val list = pipelineLayoutDescriptor.apply(
                    device,
                    scope,
                    pipelineLayout
                ).requireNoNulls()

                // The layouts are recorded before the pipeline layout is created, so a failure in
                // that call still releases them.
                wgpuBindGroupLayouts = list

                pipelineLayoutDescriptor.apply {
                    val createdLayout = wgpuDeviceCreatePipelineLayout(d, this) ?: error("fail to create pipeline layout")
                    wgpuPipelineLayout = createdLayout
                    renderPipelineDescriptor.layout = createdLayout
                }

                // Only this list, and not the cleanup local, reaches the RenderPipeline on
                // success.
                bindGroupLayouts.addAll(list)
            }

            renderPipelineDescriptor.primitive.apply {
                this.topology = when (this@RenderPipelineCreateLambda.topology.topology) {
                    PrimitiveTopology.TriangleList -> WGPUPrimitiveTopology_TriangleList
                    PrimitiveTopology.TriangleStrip -> WGPUPrimitiveTopology_TriangleStrip
                    PrimitiveTopology.LineList -> WGPUPrimitiveTopology_LineList
                    PrimitiveTopology.LineStrip -> WGPUPrimitiveTopology_LineStrip
                    PrimitiveTopology.PointList -> WGPUPrimitiveTopology_PointList
                }
                this.frontFace = when (this@RenderPipelineCreateLambda.topology.frontFace) {
                    FrontFace.Clockwise -> WGPUFrontFace_CW
                    FrontFace.CounterClockwise -> WGPUFrontFace_CCW
                }
                this.cullMode = when (this@RenderPipelineCreateLambda.topology.cullMode) {
                    CullMode.None -> WGPUCullMode_None
                    CullMode.Front -> WGPUCullMode_Front
                    CullMode.Back -> WGPUCullMode_Back
                }
                // stripIndexFormat is set only for strip topologies; list and point topologies
                // leave it as allocated. A strip with a null index format gets
                // WGPUIndexFormat_Undefined.
                when (this@RenderPipelineCreateLambda.topology.topology) {
                    PrimitiveTopology.TriangleStrip, PrimitiveTopology.LineStrip -> {
                        this.stripIndexFormat = when (this@RenderPipelineCreateLambda.topology.indexFormat) {
                            IndexFormat.UInt16 -> WGPUIndexFormat_Uint16
                            IndexFormat.UInt32 -> WGPUIndexFormat_Uint32
                            null -> WGPUIndexFormat_Undefined
                        }
                    }

                    else -> {}
                }
            }


            renderPipelineDescriptor.multisample.apply {
                this.count = multisampleCount.toUInt()
                // An all-ones mask keeps every sample of the multisampleCount samples enabled, and
                // alpha-to-coverage is switched off.
                this.mask = 0xFFFFFFFFu
                this.alphaToCoverageEnabled = false
            }

            // The two non-null assertions hold here because a null shader module already threw
            // above. Ownership of the pipeline, the modules, the bind group layouts and the
            // pipeline layout moves to RenderPipeline.
            return wgpuDeviceCreateRenderPipeline(d, renderPipelineDescriptor)?.let {
                RenderPipeline(
                    it,
                    wgpuVertexShaderModule!!,
                    wgpuFragmentShaderModule!!,
                    bindGroupLayouts,
                    wgpuPipelineLayout
                )
            } ?: error("could not create pipeline")
        } catch (e: Throwable) {
            // clean previously (successfully) allocated resources
            wgpuPipelineLayout?.also {
                // Objects are released in the reverse of their creation order: the pipeline layout
                // first, then the bind group layouts, then the fragment module and then the vertex
                // module.
                wgpuPipelineLayoutRelease(it)
            }
            wgpuBindGroupLayouts?.also {
                it.forEach {
                    it?.also { wgpuBindGroupLayoutRelease(it) }
                }
            }
            wgpuFragmentShaderModule?.also {
                wgpuShaderModuleRelease(it)
            }
            wgpuVertexShaderModule?.also {
                wgpuShaderModuleRelease(it)
            }
            // The original exception is rethrown unchanged after cleanup, so callers see the real
            // cause.
            throw e
        }
    }
}
