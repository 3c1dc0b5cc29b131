// Stand-in for the io.dalbeto.wgpu handle types, enum values and callbacks of the wgpu binding
// (not served on Maven Central). Values are those of webgpu.h / wgpu.h; only the ones called.
package io.dalbeto.wgpu

import ffi.CallbackHolder
import ffi.JvmNativeAddress
import ffi.MemoryAllocator
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodType

// Opaque object handles: a pointer to the native object.
typealias WGPUInstance = JvmNativeAddress
typealias WGPUAdapter = JvmNativeAddress
typealias WGPUDevice = JvmNativeAddress
typealias WGPUQueue = JvmNativeAddress
typealias WGPUBuffer = JvmNativeAddress
typealias WGPUSurface = JvmNativeAddress
typealias WGPUBindGroupLayout = JvmNativeAddress
typealias WGPUPipelineLayout = JvmNativeAddress
typealias WGPURenderPipeline = JvmNativeAddress
typealias WGPUCommandBuffer = JvmNativeAddress

typealias WGPUTextureFormat = Int
typealias WGPUTextureDimension = UInt
typealias WGPUTextureUsage = ULong

const val WGPUTextureUsage_RenderAttachment: ULong = 0x10uL

const val WGPUSType_ShaderSourceWGSL: UInt = 0x2u

object WGPUSType {
    const val SurfaceSourceMetalLayer: UInt = 0x4u
    const val SurfaceSourceAndroidNativeWindow: UInt = 0x8u
}

object WGPUStatus {
    const val Success: UInt = 0x1u
}

object WGPURequestAdapterStatus {
    const val Success: UInt = 0x1u
}

object WGPURequestDeviceStatus {
    const val Success: UInt = 0x1u
}

object WGPUPresentMode {
    const val Fifo: UInt = 0x1u
}

const val WGPUPrimitiveTopology_PointList = 0x1
const val WGPUPrimitiveTopology_LineList = 0x2
const val WGPUPrimitiveTopology_LineStrip = 0x3
const val WGPUPrimitiveTopology_TriangleList = 0x4
const val WGPUPrimitiveTopology_TriangleStrip = 0x5

const val WGPUIndexFormat_Undefined = 0x0
const val WGPUIndexFormat_Uint16 = 0x1
const val WGPUIndexFormat_Uint32 = 0x2

const val WGPUFrontFace_CCW = 0x1
const val WGPUFrontFace_CW = 0x2

const val WGPUCullMode_None = 0x1
const val WGPUCullMode_Front = 0x2
const val WGPUCullMode_Back = 0x3

const val WGPUVertexStepMode_Vertex = 0x1
const val WGPUVertexStepMode_Instance = 0x2

const val WGPUVertexFormat_Float32 = 0x1C
const val WGPUVertexFormat_Float32x2 = 0x1D
const val WGPUVertexFormat_Float32x3 = 0x1E
const val WGPUVertexFormat_Float32x4 = 0x1F

/** `void (*)(WGPURequestAdapterStatus, WGPUAdapter, WGPUStringView message, void*, void*)` */
fun interface WGPURequestAdapterCallback {
    fun invoke(status: UInt, adapter: WGPUAdapter?, message: WGPUStringView?, userdata1: JvmNativeAddress?, userdata2: JvmNativeAddress?)

    /**
     * Native.call always wraps the by-value message segment, so in this stub invoke never gets a
     * null message, though its type allows one; adapter and userdata become null only when their
     * address is 0.
     */
    class Native(private val callback: WGPURequestAdapterCallback) {
        fun call(status: Int, adapter: MemorySegment, message: MemorySegment, userdata1: MemorySegment, userdata2: MemorySegment) {
            callback.invoke(status.toUInt(), nullable(adapter), WGPUStringView(JvmNativeAddress(message)), nullable(userdata1), nullable(userdata2))
        }
    }

    companion object {
        fun allocate(allocator: MemoryAllocator, callback: WGPURequestAdapterCallback): CallbackHolder<WGPURequestAdapterCallback> =
            upcall(
                allocator, Native(callback), "call",
                MethodType.methodType(Void.TYPE, Int::class.java, MemorySegment::class.java, MemorySegment::class.java, MemorySegment::class.java, MemorySegment::class.java),
                FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, WGPUStringView.LAYOUT, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
            )
    }
}

/** `void (*)(WGPURequestDeviceStatus, WGPUDevice, WGPUStringView message, void*, void*)` */
fun interface WGPURequestDeviceCallback {
    fun invoke(status: UInt, device: WGPUDevice?, message: WGPUStringView?, userdata1: JvmNativeAddress?, userdata2: JvmNativeAddress?)

    /**
     * As with the adapter callback, this stub always passes a non-null message view over the
     * struct segment the upcall receives.
     */
    class Native(private val callback: WGPURequestDeviceCallback) {
        fun call(status: Int, device: MemorySegment, message: MemorySegment, userdata1: MemorySegment, userdata2: MemorySegment) {
            callback.invoke(status.toUInt(), nullable(device), WGPUStringView(JvmNativeAddress(message)), nullable(userdata1), nullable(userdata2))
        }
    }

    companion object {
        fun allocate(allocator: MemoryAllocator, callback: WGPURequestDeviceCallback): CallbackHolder<WGPURequestDeviceCallback> =
            upcall(
                allocator, Native(callback), "call",
                MethodType.methodType(Void.TYPE, Int::class.java, MemorySegment::class.java, MemorySegment::class.java, MemorySegment::class.java, MemorySegment::class.java),
                FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, WGPUStringView.LAYOUT, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
            )
    }
}

/** `void (*)(WGPUMapAsyncStatus, WGPUStringView message, void*, void*)` */
fun interface WGPUBufferMapCallback {
    fun invoke(status: UInt, message: WGPUStringView?, userdata1: JvmNativeAddress?, userdata2: JvmNativeAddress?)

    /**
     * The same wrapping applies here: message is never null, and only the two userdata pointers
     * turn address 0 into null.
     */
    class Native(private val callback: WGPUBufferMapCallback) {
        fun call(status: Int, message: MemorySegment, userdata1: MemorySegment, userdata2: MemorySegment) {
            callback.invoke(status.toUInt(), WGPUStringView(JvmNativeAddress(message)), nullable(userdata1), nullable(userdata2))
        }
    }

    companion object {
        fun allocate(allocator: MemoryAllocator, callback: WGPUBufferMapCallback): CallbackHolder<WGPUBufferMapCallback> =
            upcall(
                allocator, Native(callback), "call",
                MethodType.methodType(Void.TYPE, Int::class.java, MemorySegment::class.java, MemorySegment::class.java, MemorySegment::class.java),
                FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, WGPUStringView.LAYOUT, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
            )
    }
}
