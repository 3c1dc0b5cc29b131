// Stand-in for the io.dalbeto.wgpu structs that the 005_io wrappers embed (webgpu.h layouts), not
// served on Maven Central. Only the members the program calls.
package io.dalbeto.wgpu

import ffi.C_INT
import ffi.C_LONG
import ffi.C_POINTER
import ffi.CStructure
import ffi.JvmNativeAddress
import ffi.MemoryAllocator
import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout

/** C `WGPUBool` read as an Int. */
fun Int.toBoolean(): Boolean = this != 0

typealias WGPUFeatureName = UInt

@JvmInline
value class WGPUShaderModule(val handler: JvmNativeAddress)

/** `{ const char* data; size_t length; }` */
interface WGPUStringView : CStructure {
    var data: JvmNativeAddress?
    var length: ULong

    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUStringView {
        override var data: JvmNativeAddress?
            get() = get(C_POINTER, 0L).takeIf { it.handler.address() != 0L }
            set(value) = set(C_POINTER, 0L, value)
        override var length: ULong
            get() = getULong(8L)
            set(value) = set(8L, value)
    }

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            C_POINTER.withName("data"),
            C_LONG.withName("length"),
        ).withName("WGPUStringView")

        operator fun invoke(address: JvmNativeAddress): WGPUStringView = ByReference(address)
        fun allocate(allocator: MemoryAllocator): WGPUStringView = invoke(allocator.allocate(16L))
    }
}

/** `{ const WGPUChainedStruct* next; WGPUSType sType; }` */
interface WGPUChainedStruct : CStructure {
    var next: JvmNativeAddress?
    var sType: UInt

    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUChainedStruct {
        override var next: JvmNativeAddress?
            get() = get(C_POINTER, 0L)
            set(value) = set(C_POINTER, 0L, value)
        override var sType: UInt
            get() = getUInt(8L)
            set(value) = set(8L, value)
    }

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            C_POINTER.withName("next"),
            C_INT.withName("sType"),
            MemoryLayout.paddingLayout(4),
        ).withName("WGPUChainedStruct")

        operator fun invoke(address: JvmNativeAddress): WGPUChainedStruct = ByReference(address)
    }
}

/** webgpu.h `WGPULimits` (152 bytes); only the fields the renderer reads have accessors. */
interface WGPULimits : CStructure {
    var minUniformBufferOffsetAlignment: UInt
    var minStorageBufferOffsetAlignment: UInt

    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPULimits {
        override var minUniformBufferOffsetAlignment: UInt
            get() = getUInt(80L)
            set(value) = set(80L, value)
        override var minStorageBufferOffsetAlignment: UInt
            get() = getUInt(84L)
            set(value) = set(84L, value)
    }

    companion object {
        const val SIZE = 152L

        operator fun invoke(address: JvmNativeAddress): WGPULimits = ByReference(address)
        fun allocate(allocator: MemoryAllocator): WGPULimits = invoke(allocator.allocate(SIZE))
    }
}

/** `{ nextInChain; WGPUStringView label; }` */
interface WGPUQueueDescriptor : CStructure {
    /**
     * This stub exposes neither field of the webgpu.h struct; nextInChain at offset 0 and the
     * 16-byte label at offset 8 can be reached only through CStructure's offset-based get and set.
     */
    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUQueueDescriptor

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            C_POINTER.withName("nextInChain"),
            WGPUStringView.LAYOUT.withName("label"),
        ).withName("WGPUQueueDescriptor")

        operator fun invoke(address: JvmNativeAddress): WGPUQueueDescriptor = ByReference(address)
    }
}

/** `{ nextInChain; WGPUCallbackMode mode; callback; userdata1; userdata2; }` */
interface WGPUDeviceLostCallbackInfo : CStructure {
    /**
     * This stub has no accessors; by LAYOUT, mode sits at 8, then 4 padding bytes, callback at 16
     * and the userdata pointers at 24 and 32, 40 bytes in all.
     */
    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUDeviceLostCallbackInfo

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            C_POINTER.withName("nextInChain"),
            C_INT.withName("mode"),
            MemoryLayout.paddingLayout(4),
            C_POINTER.withName("callback"),
            C_POINTER.withName("userdata1"),
            C_POINTER.withName("userdata2"),
        ).withName("WGPUDeviceLostCallbackInfo")

        operator fun invoke(address: JvmNativeAddress): WGPUDeviceLostCallbackInfo = ByReference(address)
    }
}

/** `{ nextInChain; callback; userdata1; userdata2; }` */
interface WGPUUncapturedErrorCallbackInfo : CStructure {
    /**
     * This stub has no accessors either; callback, userdata1 and userdata2 sit at offsets 8, 16
     * and 24.
     */
    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUUncapturedErrorCallbackInfo

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            C_POINTER.withName("nextInChain"),
            C_POINTER.withName("callback"),
            C_POINTER.withName("userdata1"),
            C_POINTER.withName("userdata2"),
        ).withName("WGPUUncapturedErrorCallbackInfo")

        operator fun invoke(address: JvmNativeAddress): WGPUUncapturedErrorCallbackInfo = ByReference(address)
    }
}

/** `{ nextInChain; WGPUBufferBindingType type; WGPUBool hasDynamicOffset; uint64_t minBindingSize; }` */
interface WGPUBufferBindingLayout : CStructure {
    var type: UInt
    var hasDynamicOffset: Boolean
    var minBindingSize: ULong

    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUBufferBindingLayout {
        override var type: UInt
            get() = getUInt(8L)
            set(value) = set(8L, value)
        override var hasDynamicOffset: Boolean
            get() = getInt(12L).toBoolean()
            set(value) = set(12L, value)
        override var minBindingSize: ULong
            get() = getULong(16L)
            set(value) = set(16L, value)
    }

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            C_POINTER.withName("nextInChain"),
            C_INT.withName("type"),
            C_INT.withName("hasDynamicOffset"),
            C_LONG.withName("minBindingSize"),
        ).withName("WGPUBufferBindingLayout")

        operator fun invoke(address: JvmNativeAddress): WGPUBufferBindingLayout = ByReference(address)
    }
}

/** `{ nextInChain; WGPUSamplerBindingType type; }` */
interface WGPUSamplerBindingLayout : CStructure {
    /**
     * This stub gives only LAYOUT; type sits at offset 8, padded to 16 bytes.
     */
    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUSamplerBindingLayout

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            C_POINTER.withName("nextInChain"),
            C_INT.withName("type"),
            MemoryLayout.paddingLayout(4),
        ).withName("WGPUSamplerBindingLayout")

        operator fun invoke(address: JvmNativeAddress): WGPUSamplerBindingLayout = ByReference(address)
    }
}

/** `{ nextInChain; sampleType; viewDimension; WGPUBool multisampled; }` */
interface WGPUTextureBindingLayout : CStructure {
    /**
     * This stub has no accessors; sampleType, viewDimension and multisampled lie at 8, 12 and 16,
     * and 4 padding bytes make 24.
     */
    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUTextureBindingLayout

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            C_POINTER.withName("nextInChain"),
            C_INT.withName("sampleType"),
            C_INT.withName("viewDimension"),
            C_INT.withName("multisampled"),
            MemoryLayout.paddingLayout(4),
        ).withName("WGPUTextureBindingLayout")

        operator fun invoke(address: JvmNativeAddress): WGPUTextureBindingLayout = ByReference(address)
    }
}

/** `{ nextInChain; access; format; viewDimension; }` */
interface WGPUStorageTextureBindingLayout : CStructure {
    /**
     * This stub has no accessors; access, format and viewDimension lie at 8, 12 and 16, padded to
     * 24 bytes.
     */
    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUStorageTextureBindingLayout

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            C_POINTER.withName("nextInChain"),
            C_INT.withName("access"),
            C_INT.withName("format"),
            C_INT.withName("viewDimension"),
            MemoryLayout.paddingLayout(4),
        ).withName("WGPUStorageTextureBindingLayout")

        operator fun invoke(address: JvmNativeAddress): WGPUStorageTextureBindingLayout = ByReference(address)
    }
}
