// Stand-in for the io.dalbeto.wgpu functions of the wgpu binding (not served on Maven Central):
// each is a java.lang.foreign downcall into the wgpu-native library (`WGPU`) that
// vet.inpulse.krafiks.wgpu.WgpuNativeLoader loads. Symbols are resolved on first call, so without
// the library a call throws UnsatisfiedLinkError. Signatures follow webgpu.h / wgpu.h.
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.CStructure
import ffi.JvmNativeAddress
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.util.concurrent.ConcurrentHashMap

private val P = ValueLayout.ADDRESS
private val I = ValueLayout.JAVA_INT
private val L = ValueLayout.JAVA_LONG
private val F = ValueLayout.JAVA_FLOAT

private object WgpuNative {
    private val linker = Linker.nativeLinker()
    private val lookup: SymbolLookup by lazy { SymbolLookup.loaderLookup().or(linker.defaultLookup()) }
    private val handles = ConcurrentHashMap<String, MethodHandle>()

    fun handle(name: String, descriptor: FunctionDescriptor): MethodHandle = handles.getOrPut(name) {
        val symbol = lookup.find(name).orElseThrow { UnsatisfiedLinkError("unresolved symbol: $name") }
        linker.downcallHandle(symbol, descriptor)
    }
}

private fun call(name: String, descriptor: FunctionDescriptor, vararg args: Any): Any? =
    WgpuNative.handle(name, descriptor).invokeWithArguments(*args)

private fun callVoid(name: String, vararg layouts: MemoryLayout, args: Array<Any>) {
    call(name, FunctionDescriptor.ofVoid(*layouts), *args)
}

private fun JvmNativeAddress?.seg(): MemorySegment = this?.handler ?: MemorySegment.NULL
private fun CStructure?.seg(): MemorySegment = this?.handler?.handler ?: MemorySegment.NULL
private fun ArrayHolder<*>?.seg(): MemorySegment = this?.handler?.handler ?: MemorySegment.NULL

/** A struct passed by value: the segment holding it, sized to its layout. */
private fun CStructure.byValue(layout: MemoryLayout): MemorySegment = handler.handler.reinterpret(layout.byteSize())

/**
 * A NULL pointer returned by a native call becomes Kotlin null rather than an object holding
 * address 0, so a failed create shows up to callers as null.
 */
private fun Any?.address(): JvmNativeAddress? =
    (this as MemorySegment?)?.takeIf { it.address() != 0L }?.let(::JvmNativeAddress)

private fun addressCall(name: String, vararg layouts: MemoryLayout, args: Array<Any>): JvmNativeAddress? =
    call(name, FunctionDescriptor.of(P, *layouts), *args).address()

/**
 * Matches the callback-info struct of webgpu.h: the nextInChain pointer, the 32-bit callback mode,
 * 4 bytes of padding that align the next pointer to 8 bytes, then the callback and its two
 * userdata pointers; every callback-info kind passed by value below uses this one layout.
 */
private val CALLBACK_INFO = MemoryLayout.structLayout(P, I, MemoryLayout.paddingLayout(4), P, P, P)
private val FUTURE = MemoryLayout.structLayout(L)

/** Calls a function returning `WGPUFuture` by value; the future is not used by the callers. */
private fun futureCall(name: String, vararg layouts: MemoryLayout, args: Array<Any>) {
    // The WGPUFuture returned by value is allocated in this arena and freed when the arena closes,
    // so these functions give Unit where webgpu.h gives a future that could be waited on.
    Arena.ofConfined().use { arena ->
        call(name, FunctionDescriptor.of(FUTURE, *layouts), arena, *args)
    }
}

fun wgpuCreateInstance(descriptor: JvmNativeAddress?): WGPUInstance? =
    addressCall("wgpuCreateInstance", P, args = arrayOf(descriptor.seg()))

fun wgpuInstanceRequestAdapter(instance: WGPUInstance, options: WGPURequestAdapterOptions?, callbackInfo: WGPURequestAdapterCallbackInfo) =
    futureCall("wgpuInstanceRequestAdapter", P, P, CALLBACK_INFO, args = arrayOf(instance.seg(), options.seg(), callbackInfo.byValue(CALLBACK_INFO)))

fun wgpuInstanceCreateSurface(instance: WGPUInstance, descriptor: WGPUSurfaceDescriptor): WGPUSurface? =
    addressCall("wgpuInstanceCreateSurface", P, P, args = arrayOf(instance.seg(), descriptor.seg()))

fun wgpuInstanceRelease(instance: WGPUInstance) = callVoid("wgpuInstanceRelease", P, args = arrayOf(instance.seg()))

fun wgpuAdapterGetInfo(adapter: WGPUAdapter, info: WGPUAdapterInfo): UInt =
    (call("wgpuAdapterGetInfo", FunctionDescriptor.of(I, P, P), adapter.seg(), info.seg()) as Int).toUInt()

fun wgpuAdapterGetFeatures(adapter: WGPUAdapter, features: WGPUSupportedFeatures) =
    callVoid("wgpuAdapterGetFeatures", P, P, args = arrayOf(adapter.seg(), features.seg()))

fun wgpuAdapterRequestDevice(adapter: WGPUAdapter, options: WGPUDeviceDescriptor?, callbackInfo: WGPURequestDeviceCallbackInfo) =
    futureCall("wgpuAdapterRequestDevice", P, P, CALLBACK_INFO, args = arrayOf(adapter.seg(), options.seg(), callbackInfo.byValue(CALLBACK_INFO)))

fun wgpuAdapterRelease(adapter: WGPUAdapter) = callVoid("wgpuAdapterRelease", P, args = arrayOf(adapter.seg()))

fun wgpuDeviceGetFeatures(device: WGPUDevice, features: WGPUSupportedFeatures) =
    callVoid("wgpuDeviceGetFeatures", P, P, args = arrayOf(device.seg(), features.seg()))

fun wgpuDeviceGetLimits(device: WGPUDevice, limits: WGPULimits): UInt =
    (call("wgpuDeviceGetLimits", FunctionDescriptor.of(I, P, P), device.seg(), limits.seg()) as Int).toUInt()

fun wgpuDeviceGetQueue(device: WGPUDevice): WGPUQueue? = addressCall("wgpuDeviceGetQueue", P, args = arrayOf(device.seg()))

fun wgpuDeviceCreateBuffer(device: WGPUDevice, descriptor: WGPUBufferDescriptor): WGPUBuffer? =
    addressCall("wgpuDeviceCreateBuffer", P, P, args = arrayOf(device.seg(), descriptor.seg()))

fun wgpuDeviceCreateTexture(device: WGPUDevice, descriptor: WGPUTextureDescriptor): JvmNativeAddress? =
    addressCall("wgpuDeviceCreateTexture", P, P, args = arrayOf(device.seg(), descriptor.seg()))

/**
 * Unlike the other create calls, the address is wrapped in a WGPUShaderModule object, and
 * wgpuShaderModuleRelease unwraps it again through its handler.
 */
fun wgpuDeviceCreateShaderModule(device: WGPUDevice, descriptor: WGPUShaderModuleDescriptor): WGPUShaderModule? =
    addressCall("wgpuDeviceCreateShaderModule", P, P, args = arrayOf(device.seg(), descriptor.seg()))?.let(::WGPUShaderModule)

fun wgpuDeviceCreateBindGroupLayout(device: WGPUDevice, descriptor: WGPUBindGroupLayoutDescriptor): WGPUBindGroupLayout? =
    addressCall("wgpuDeviceCreateBindGroupLayout", P, P, args = arrayOf(device.seg(), descriptor.seg()))

fun wgpuDeviceCreateBindGroup(device: WGPUDevice, descriptor: WGPUBindGroupDescriptor): JvmNativeAddress? =
    addressCall("wgpuDeviceCreateBindGroup", P, P, args = arrayOf(device.seg(), descriptor.seg()))

fun wgpuDeviceCreatePipelineLayout(device: WGPUDevice, descriptor: WGPUPipelineLayoutDescriptor): WGPUPipelineLayout? =
    addressCall("wgpuDeviceCreatePipelineLayout", P, P, args = arrayOf(device.seg(), descriptor.seg()))

fun wgpuDeviceCreateRenderPipeline(device: WGPUDevice, descriptor: WGPURenderPipelineDescriptor): WGPURenderPipeline? =
    addressCall("wgpuDeviceCreateRenderPipeline", P, P, args = arrayOf(device.seg(), descriptor.seg()))

fun wgpuDeviceCreateCommandEncoder(device: WGPUDevice, descriptor: WGPUCommandEncoderDescriptor?): JvmNativeAddress? =
    addressCall("wgpuDeviceCreateCommandEncoder", P, P, args = arrayOf(device.seg(), descriptor.seg()))

fun wgpuDevicePushErrorScope(device: WGPUDevice, filter: Int) =
    callVoid("wgpuDevicePushErrorScope", P, I, args = arrayOf(device.seg(), filter))

fun wgpuDevicePopErrorScope(device: WGPUDevice, callbackInfo: WGPUPopErrorScopeCallbackInfo) =
    futureCall("wgpuDevicePopErrorScope", P, CALLBACK_INFO, args = arrayOf(device.seg(), callbackInfo.byValue(CALLBACK_INFO)))

fun wgpuDevicePoll(device: WGPUDevice, wait: Boolean, submissionIndex: JvmNativeAddress?): Boolean =
    call("wgpuDevicePoll", FunctionDescriptor.of(I, P, I, P), device.seg(), if (wait) 1 else 0, submissionIndex.seg()) as Int != 0

fun wgpuDeviceDestroy(device: WGPUDevice) = callVoid("wgpuDeviceDestroy", P, args = arrayOf(device.seg()))

fun wgpuDeviceRelease(device: WGPUDevice) = callVoid("wgpuDeviceRelease", P, args = arrayOf(device.seg()))

fun wgpuTextureCreateView(texture: JvmNativeAddress, descriptor: JvmNativeAddress?): JvmNativeAddress? =
    addressCall("wgpuTextureCreateView", P, P, args = arrayOf(texture.seg(), descriptor.seg()))

fun wgpuTextureRelease(texture: JvmNativeAddress) = callVoid("wgpuTextureRelease", P, args = arrayOf(texture.seg()))

fun wgpuTextureViewRelease(view: JvmNativeAddress) = callVoid("wgpuTextureViewRelease", P, args = arrayOf(view.seg()))

fun wgpuQueueWriteBuffer(queue: WGPUQueue, buffer: WGPUBuffer, bufferOffset: ULong, data: JvmNativeAddress, size: ULong) =
    callVoid("wgpuQueueWriteBuffer", P, P, L, P, L, args = arrayOf(queue.seg(), buffer.seg(), bufferOffset.toLong(), data.seg(), size.toLong()))

fun wgpuQueueSubmit(queue: WGPUQueue, commandCount: ULong, commands: ArrayHolder<*>) =
    callVoid("wgpuQueueSubmit", P, L, P, args = arrayOf(queue.seg(), commandCount.toLong(), commands.seg()))

fun wgpuQueueRelease(queue: WGPUQueue) = callVoid("wgpuQueueRelease", P, args = arrayOf(queue.seg()))

fun wgpuBufferMapAsync(buffer: WGPUBuffer, mode: ULong, offset: ULong, size: ULong, callbackInfo: WGPUBufferMapCallbackInfo) =
    futureCall("wgpuBufferMapAsync", P, L, L, L, CALLBACK_INFO, args = arrayOf(buffer.seg(), mode.toLong(), offset.toLong(), size.toLong(), callbackInfo.byValue(CALLBACK_INFO)))

/**
 * A pointer returned by a downcall comes back as a zero-length MemorySegment, so it is widened to
 * size bytes before callers read the mapped range; offset is not added, because the native pointer
 * already points at the start of the range.
 */
fun wgpuBufferGetMappedRange(buffer: WGPUBuffer, offset: ULong, size: ULong): JvmNativeAddress? =
    addressCall("wgpuBufferGetMappedRange", P, L, L, args = arrayOf(buffer.seg(), offset.toLong(), size.toLong()))
        ?.let { JvmNativeAddress(it.handler.reinterpret(size.toLong())) }

fun wgpuBufferUnmap(buffer: WGPUBuffer) = callVoid("wgpuBufferUnmap", P, args = arrayOf(buffer.seg()))

fun wgpuBufferRelease(buffer: WGPUBuffer) = callVoid("wgpuBufferRelease", P, args = arrayOf(buffer.seg()))

fun wgpuShaderModuleRelease(module: WGPUShaderModule) = callVoid("wgpuShaderModuleRelease", P, args = arrayOf(module.handler.seg()))

fun wgpuBindGroupRelease(bindGroup: JvmNativeAddress) = callVoid("wgpuBindGroupRelease", P, args = arrayOf(bindGroup.seg()))

fun wgpuBindGroupLayoutRelease(layout: WGPUBindGroupLayout) = callVoid("wgpuBindGroupLayoutRelease", P, args = arrayOf(layout.seg()))

fun wgpuPipelineLayoutRelease(layout: WGPUPipelineLayout) = callVoid("wgpuPipelineLayoutRelease", P, args = arrayOf(layout.seg()))

fun wgpuRenderPipelineRelease(pipeline: WGPURenderPipeline) = callVoid("wgpuRenderPipelineRelease", P, args = arrayOf(pipeline.seg()))

fun wgpuCommandEncoderBeginRenderPass(encoder: JvmNativeAddress, descriptor: WGPURenderPassDescriptor): JvmNativeAddress? =
    addressCall("wgpuCommandEncoderBeginRenderPass", P, P, args = arrayOf(encoder.seg(), descriptor.seg()))

fun wgpuCommandEncoderCopyTextureToBuffer(encoder: JvmNativeAddress, source: WGPUTexelCopyTextureInfo, destination: WGPUTexelCopyBufferInfo, copySize: WGPUExtent3D) =
    callVoid("wgpuCommandEncoderCopyTextureToBuffer", P, P, P, P, args = arrayOf(encoder.seg(), source.seg(), destination.seg(), copySize.seg()))

fun wgpuCommandEncoderFinish(encoder: JvmNativeAddress, descriptor: WGPUCommandBufferDescriptor?): JvmNativeAddress? =
    addressCall("wgpuCommandEncoderFinish", P, P, args = arrayOf(encoder.seg(), descriptor.seg()))

fun wgpuCommandEncoderRelease(encoder: JvmNativeAddress) = callVoid("wgpuCommandEncoderRelease", P, args = arrayOf(encoder.seg()))

fun wgpuCommandBufferRelease(commandBuffer: JvmNativeAddress) = callVoid("wgpuCommandBufferRelease", P, args = arrayOf(commandBuffer.seg()))

fun wgpuRenderPassEncoderSetPipeline(pass: JvmNativeAddress, pipeline: WGPURenderPipeline) =
    callVoid("wgpuRenderPassEncoderSetPipeline", P, P, args = arrayOf(pass.seg(), pipeline.seg()))

fun wgpuRenderPassEncoderSetBindGroup(pass: JvmNativeAddress, groupIndex: UInt, group: JvmNativeAddress, dynamicOffsetCount: ULong, dynamicOffsets: JvmNativeAddress?) =
    callVoid("wgpuRenderPassEncoderSetBindGroup", P, I, P, L, P, args = arrayOf(pass.seg(), groupIndex.toInt(), group.seg(), dynamicOffsetCount.toLong(), dynamicOffsets.seg()))

fun wgpuRenderPassEncoderSetVertexBuffer(pass: JvmNativeAddress, slot: UInt, buffer: WGPUBuffer, offset: ULong, size: ULong) =
    callVoid("wgpuRenderPassEncoderSetVertexBuffer", P, I, P, L, L, args = arrayOf(pass.seg(), slot.toInt(), buffer.seg(), offset.toLong(), size.toLong()))

fun wgpuRenderPassEncoderSetIndexBuffer(pass: JvmNativeAddress, buffer: WGPUBuffer, format: UInt, offset: ULong, size: ULong) =
    callVoid("wgpuRenderPassEncoderSetIndexBuffer", P, P, I, L, L, args = arrayOf(pass.seg(), buffer.seg(), format.toInt(), offset.toLong(), size.toLong()))

fun wgpuRenderPassEncoderSetViewport(pass: JvmNativeAddress, x: Float, y: Float, width: Float, height: Float, minDepth: Float, maxDepth: Float) =
    callVoid("wgpuRenderPassEncoderSetViewport", P, F, F, F, F, F, F, args = arrayOf(pass.seg(), x, y, width, height, minDepth, maxDepth))

fun wgpuRenderPassEncoderSetScissorRect(pass: JvmNativeAddress, x: UInt, y: UInt, width: UInt, height: UInt) =
    callVoid("wgpuRenderPassEncoderSetScissorRect", P, I, I, I, I, args = arrayOf(pass.seg(), x.toInt(), y.toInt(), width.toInt(), height.toInt()))

fun wgpuRenderPassEncoderDraw(pass: JvmNativeAddress, vertexCount: UInt, instanceCount: UInt, firstVertex: UInt, firstInstance: UInt) =
    callVoid("wgpuRenderPassEncoderDraw", P, I, I, I, I, args = arrayOf(pass.seg(), vertexCount.toInt(), instanceCount.toInt(), firstVertex.toInt(), firstInstance.toInt()))

fun wgpuRenderPassEncoderDrawIndexed(pass: JvmNativeAddress, indexCount: UInt, instanceCount: UInt, firstIndex: UInt, baseVertex: Int, firstInstance: UInt) =
    callVoid("wgpuRenderPassEncoderDrawIndexed", P, I, I, I, I, I, args = arrayOf(pass.seg(), indexCount.toInt(), instanceCount.toInt(), firstIndex.toInt(), baseVertex, firstInstance.toInt()))

fun wgpuRenderPassEncoderEnd(pass: JvmNativeAddress) = callVoid("wgpuRenderPassEncoderEnd", P, args = arrayOf(pass.seg()))

fun wgpuRenderPassEncoderRelease(pass: JvmNativeAddress) = callVoid("wgpuRenderPassEncoderRelease", P, args = arrayOf(pass.seg()))

fun wgpuSurfaceGetCapabilities(surface: WGPUSurface, adapter: WGPUAdapter, capabilities: WGPUSurfaceCapabilities): UInt =
    (call("wgpuSurfaceGetCapabilities", FunctionDescriptor.of(I, P, P, P), surface.seg(), adapter.seg(), capabilities.seg()) as Int).toUInt()

fun wgpuSurfaceConfigure(surface: WGPUSurface, config: WGPUSurfaceConfiguration) =
    callVoid("wgpuSurfaceConfigure", P, P, args = arrayOf(surface.seg(), config.seg()))
