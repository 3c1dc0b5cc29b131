// Stand-in for the io.dalbeto.wgpu struct wrappers of the wgpu binding (not served on Maven
// Central): webgpu.h layouts on a 64-bit host, only the fields the renderer sets or reads.
// Generated-style code: every accessor reads or writes the struct memory in place.
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.C_POINTER
import ffi.CStructure
import ffi.CallbackHolder
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

/**
 * Gives typed Kotlin views over webgpu.h structs held in native memory. Each class wraps one
 * address and reads or writes scalars and pointers at fixed byte offsets. A struct embedded by
 * value (a label string view, a blend component, a color, an extent) comes back as a new wrapper
 * over a slice of the parent's bytes, so writing through it changes the parent. Pointer fields
 * hold the address of separately allocated memory; the getters that test it turn address zero into
 * null, while the callback and module getters wrap the address without that test. allocate
 * reserves SIZE bytes for one struct, and allocateArray reserves one block of count times SIZE
 * bytes, hands each slice and its index to the provider, and returns an ArrayHolder over the whole
 * block, to be stored in a pointer field beside its count.
 */
class WGPUAdapterInfo(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    val vendor: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(8L, 16L)))

    val architecture: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(24L, 16L)))

    val device: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(40L, 16L)))

    val description: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(56L, 16L)))

    var backendType: UInt
        get() = getUInt(72L)
        set(value) = set(72L, value)

    var adapterType: UInt
        get() = getUInt(76L)
        set(value) = set(76L, value)

    companion object {
        const val SIZE = 88L

        fun allocate(allocator: MemoryAllocator): WGPUAdapterInfo = WGPUAdapterInfo(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUAdapterInfo) -> Unit): ArrayHolder<WGPUAdapterInfo> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUAdapterInfo(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUBindGroupDescriptor(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    val label: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(8L, 16L)))

    var layout: JvmNativeAddress?
        get() = get(C_POINTER, 24L)
        set(value) = set(C_POINTER, 24L, value)

    var entryCount: ULong
        get() = getULong(32L)
        set(value) = set(32L, value)

    var entries: ArrayHolder<WGPUBindGroupEntry>?
        get() = get(C_POINTER, 40L).takeIf { it.handler.address() != 0L }?.let { ArrayHolder(it) }
        set(value) = set(C_POINTER, 40L, value?.handler)

    companion object {
        const val SIZE = 48L

        fun allocate(allocator: MemoryAllocator): WGPUBindGroupDescriptor = WGPUBindGroupDescriptor(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUBindGroupDescriptor) -> Unit): ArrayHolder<WGPUBindGroupDescriptor> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUBindGroupDescriptor(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

/**
 * In webgpu.h this 56-byte struct also holds a sampler pointer at offset 40 and a texture view
 * pointer at offset 48. The stub has no accessor for either, so only buffer bindings can be
 * described through this class.
 */
class WGPUBindGroupEntry(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var binding: UInt
        get() = getUInt(8L)
        set(value) = set(8L, value)

    var buffer: JvmNativeAddress?
        get() = get(C_POINTER, 16L)
        set(value) = set(C_POINTER, 16L, value)

    var offset: ULong
        get() = getULong(24L)
        set(value) = set(24L, value)

    var size: ULong
        get() = getULong(32L)
        set(value) = set(32L, value)

    companion object {
        const val SIZE = 56L

        fun allocate(allocator: MemoryAllocator): WGPUBindGroupEntry = WGPUBindGroupEntry(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUBindGroupEntry) -> Unit): ArrayHolder<WGPUBindGroupEntry> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUBindGroupEntry(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUBindGroupLayoutDescriptor(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    val label: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(8L, 16L)))

    var entryCount: ULong
        get() = getULong(24L)
        set(value) = set(24L, value)

    var entries: ArrayHolder<WGPUBindGroupLayoutEntry>?
        get() = get(C_POINTER, 32L).takeIf { it.handler.address() != 0L }?.let { ArrayHolder(it) }
        set(value) = set(C_POINTER, 32L, value?.handler)

    companion object {
        const val SIZE = 40L

        fun allocate(allocator: MemoryAllocator): WGPUBindGroupLayoutDescriptor = WGPUBindGroupLayoutDescriptor(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUBindGroupLayoutDescriptor) -> Unit): ArrayHolder<WGPUBindGroupLayoutDescriptor> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUBindGroupLayoutDescriptor(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUBlendComponent(override val handler: JvmNativeAddress) : CStructure {
    var operation: Int
        get() = getInt(0L)
        set(value) = set(0L, value)

    var srcFactor: Int
        get() = getInt(4L)
        set(value) = set(4L, value)

    var dstFactor: Int
        get() = getInt(8L)
        set(value) = set(8L, value)

    companion object {
        const val SIZE = 12L

        fun allocate(allocator: MemoryAllocator): WGPUBlendComponent = WGPUBlendComponent(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUBlendComponent) -> Unit): ArrayHolder<WGPUBlendComponent> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUBlendComponent(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUBlendState(override val handler: JvmNativeAddress) : CStructure {
    val color: WGPUBlendComponent
        get() = WGPUBlendComponent(JvmNativeAddress(handler.handler.asSlice(0L, 12L)))

    val alpha: WGPUBlendComponent
        get() = WGPUBlendComponent(JvmNativeAddress(handler.handler.asSlice(12L, 12L)))

    companion object {
        const val SIZE = 24L

        fun allocate(allocator: MemoryAllocator): WGPUBlendState = WGPUBlendState(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUBlendState) -> Unit): ArrayHolder<WGPUBlendState> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUBlendState(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUBufferDescriptor(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    val label: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(8L, 16L)))

    var usage: ULong
        get() = getULong(24L)
        set(value) = set(24L, value)

    var size: ULong
        get() = getULong(32L)
        set(value) = set(32L, value)

    var mappedAtCreation: Boolean
        get() = getInt(40L) != 0
        set(value) = set(40L, value)

    companion object {
        const val SIZE = 48L

        fun allocate(allocator: MemoryAllocator): WGPUBufferDescriptor = WGPUBufferDescriptor(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUBufferDescriptor) -> Unit): ArrayHolder<WGPUBufferDescriptor> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUBufferDescriptor(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUBufferMapCallbackInfo(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var mode: UInt
        get() = getUInt(8L)
        set(value) = set(8L, value)

    var callback: CallbackHolder<WGPUBufferMapCallback>?
        get() = CallbackHolder(get(C_POINTER, 16L))
        set(value) = set(C_POINTER, 16L, value?.handler)

    var userdata1: JvmNativeAddress?
        get() = get(C_POINTER, 24L)
        set(value) = set(C_POINTER, 24L, value)

    var userdata2: JvmNativeAddress?
        get() = get(C_POINTER, 32L)
        set(value) = set(C_POINTER, 32L, value)

    companion object {
        const val SIZE = 40L

        fun allocate(allocator: MemoryAllocator): WGPUBufferMapCallbackInfo = WGPUBufferMapCallbackInfo(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUBufferMapCallbackInfo) -> Unit): ArrayHolder<WGPUBufferMapCallbackInfo> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUBufferMapCallbackInfo(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPURequestAdapterCallbackInfo(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var mode: UInt
        get() = getUInt(8L)
        set(value) = set(8L, value)

    var callback: CallbackHolder<WGPURequestAdapterCallback>?
        get() = CallbackHolder(get(C_POINTER, 16L))
        set(value) = set(C_POINTER, 16L, value?.handler)

    var userdata1: JvmNativeAddress?
        get() = get(C_POINTER, 24L)
        set(value) = set(C_POINTER, 24L, value)

    var userdata2: JvmNativeAddress?
        get() = get(C_POINTER, 32L)
        set(value) = set(C_POINTER, 32L, value)

    companion object {
        const val SIZE = 40L

        fun allocate(allocator: MemoryAllocator): WGPURequestAdapterCallbackInfo = WGPURequestAdapterCallbackInfo(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPURequestAdapterCallbackInfo) -> Unit): ArrayHolder<WGPURequestAdapterCallbackInfo> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPURequestAdapterCallbackInfo(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPURequestDeviceCallbackInfo(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var mode: UInt
        get() = getUInt(8L)
        set(value) = set(8L, value)

    var callback: CallbackHolder<WGPURequestDeviceCallback>?
        get() = CallbackHolder(get(C_POINTER, 16L))
        set(value) = set(C_POINTER, 16L, value?.handler)

    var userdata1: JvmNativeAddress?
        get() = get(C_POINTER, 24L)
        set(value) = set(C_POINTER, 24L, value)

    var userdata2: JvmNativeAddress?
        get() = get(C_POINTER, 32L)
        set(value) = set(C_POINTER, 32L, value)

    companion object {
        const val SIZE = 40L

        fun allocate(allocator: MemoryAllocator): WGPURequestDeviceCallbackInfo = WGPURequestDeviceCallbackInfo(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPURequestDeviceCallbackInfo) -> Unit): ArrayHolder<WGPURequestDeviceCallbackInfo> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPURequestDeviceCallbackInfo(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUColorTargetState(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var format: UInt
        get() = getUInt(8L)
        set(value) = set(8L, value)

    var blend: WGPUBlendState?
        get() = get(C_POINTER, 16L).takeIf { it.handler.address() != 0L }?.let { WGPUBlendState(it) }
        set(value) = set(C_POINTER, 16L, value?.handler)

    var writeMask: ULong
        get() = getULong(24L)
        set(value) = set(24L, value)

    companion object {
        const val SIZE = 32L

        fun allocate(allocator: MemoryAllocator): WGPUColorTargetState = WGPUColorTargetState(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUColorTargetState) -> Unit): ArrayHolder<WGPUColorTargetState> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUColorTargetState(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUCommandBufferDescriptor(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    val label: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(8L, 16L)))

    companion object {
        const val SIZE = 24L

        fun allocate(allocator: MemoryAllocator): WGPUCommandBufferDescriptor = WGPUCommandBufferDescriptor(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUCommandBufferDescriptor) -> Unit): ArrayHolder<WGPUCommandBufferDescriptor> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUCommandBufferDescriptor(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUExtent3D(override val handler: JvmNativeAddress) : CStructure {
    var width: UInt
        get() = getUInt(0L)
        set(value) = set(0L, value)

    var height: UInt
        get() = getUInt(4L)
        set(value) = set(4L, value)

    var depthOrArrayLayers: UInt
        get() = getUInt(8L)
        set(value) = set(8L, value)

    companion object {
        const val SIZE = 12L

        fun allocate(allocator: MemoryAllocator): WGPUExtent3D = WGPUExtent3D(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUExtent3D) -> Unit): ArrayHolder<WGPUExtent3D> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUExtent3D(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUOrigin3D(override val handler: JvmNativeAddress) : CStructure {
    var x: UInt
        get() = getUInt(0L)
        set(value) = set(0L, value)

    var y: UInt
        get() = getUInt(4L)
        set(value) = set(4L, value)

    var z: UInt
        get() = getUInt(8L)
        set(value) = set(8L, value)

    companion object {
        const val SIZE = 12L

        fun allocate(allocator: MemoryAllocator): WGPUOrigin3D = WGPUOrigin3D(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUOrigin3D) -> Unit): ArrayHolder<WGPUOrigin3D> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUOrigin3D(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

/**
 * webgpu.h puts constantCount at offset 32 and the constants pointer at offset 40, in the gap
 * between entryPoint and targetCount. The stub exposes neither field.
 */
class WGPUFragmentState(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var module: WGPUShaderModule?
        get() = WGPUShaderModule(get(C_POINTER, 8L))
        set(value) = set(C_POINTER, 8L, value?.handler)

    val entryPoint: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(16L, 16L)))

    var targetCount: ULong
        get() = getULong(48L)
        set(value) = set(48L, value)

    var targets: ArrayHolder<WGPUColorTargetState>?
        get() = get(C_POINTER, 56L).takeIf { it.handler.address() != 0L }?.let { ArrayHolder(it) }
        set(value) = set(C_POINTER, 56L, value?.handler)

    companion object {
        const val SIZE = 64L

        fun allocate(allocator: MemoryAllocator): WGPUFragmentState = WGPUFragmentState(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUFragmentState) -> Unit): ArrayHolder<WGPUFragmentState> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUFragmentState(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUVertexState(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var module: WGPUShaderModule?
        get() = WGPUShaderModule(get(C_POINTER, 8L))
        set(value) = set(C_POINTER, 8L, value?.handler)

    val entryPoint: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(16L, 16L)))

    var bufferCount: ULong
        get() = getULong(48L)
        set(value) = set(48L, value)

    var buffers: ArrayHolder<WGPUVertexBufferLayout>?
        get() = get(C_POINTER, 56L).takeIf { it.handler.address() != 0L }?.let { ArrayHolder(it) }
        set(value) = set(C_POINTER, 56L, value?.handler)

    companion object {
        const val SIZE = 64L

        fun allocate(allocator: MemoryAllocator): WGPUVertexState = WGPUVertexState(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUVertexState) -> Unit): ArrayHolder<WGPUVertexState> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUVertexState(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

/**
 * webgpu.h stores the unclippedDepth flag, a 32-bit WGPUBool, at offset 24. The stub has no
 * accessor for it, so the last eight bytes of SIZE are never touched here.
 */
class WGPUPrimitiveState(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var topology: Int
        get() = getInt(8L)
        set(value) = set(8L, value)

    var stripIndexFormat: Int
        get() = getInt(12L)
        set(value) = set(12L, value)

    var frontFace: Int
        get() = getInt(16L)
        set(value) = set(16L, value)

    var cullMode: Int
        get() = getInt(20L)
        set(value) = set(20L, value)

    companion object {
        const val SIZE = 32L

        fun allocate(allocator: MemoryAllocator): WGPUPrimitiveState = WGPUPrimitiveState(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUPrimitiveState) -> Unit): ArrayHolder<WGPUPrimitiveState> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUPrimitiveState(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

/**
 * Offset 128, between primitive and multisample, is the depthStencil pointer in webgpu.h. The stub
 * gives no accessor for it, so depth-stencil state cannot be set through this class.
 */
class WGPURenderPipelineDescriptor(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    val label: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(8L, 16L)))

    var layout: JvmNativeAddress?
        get() = get(C_POINTER, 24L)
        set(value) = set(C_POINTER, 24L, value)

    val vertex: WGPUVertexState
        get() = WGPUVertexState(JvmNativeAddress(handler.handler.asSlice(32L, 64L)))

    val primitive: WGPUPrimitiveState
        get() = WGPUPrimitiveState(JvmNativeAddress(handler.handler.asSlice(96L, 32L)))

    val multisample: WGPUMultisampleState
        get() = WGPUMultisampleState(JvmNativeAddress(handler.handler.asSlice(136L, 24L)))

    var fragment: WGPUFragmentState?
        get() = get(C_POINTER, 160L).takeIf { it.handler.address() != 0L }?.let { WGPUFragmentState(it) }
        set(value) = set(C_POINTER, 160L, value?.handler)

    companion object {
        const val SIZE = 168L

        fun allocate(allocator: MemoryAllocator): WGPURenderPipelineDescriptor = WGPURenderPipelineDescriptor(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPURenderPipelineDescriptor) -> Unit): ArrayHolder<WGPURenderPipelineDescriptor> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPURenderPipelineDescriptor(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUPipelineLayoutDescriptor(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    val label: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(8L, 16L)))

    var bindGroupLayoutCount: ULong
        get() = getULong(24L)
        set(value) = set(24L, value)

    var bindGroupLayouts: ArrayHolder<WGPUBindGroupLayout>?
        get() = get(C_POINTER, 32L).takeIf { it.handler.address() != 0L }?.let { ArrayHolder(it) }
        set(value) = set(C_POINTER, 32L, value?.handler)

    companion object {
        const val SIZE = 40L

        fun allocate(allocator: MemoryAllocator): WGPUPipelineLayoutDescriptor = WGPUPipelineLayoutDescriptor(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUPipelineLayoutDescriptor) -> Unit): ArrayHolder<WGPUPipelineLayoutDescriptor> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUPipelineLayoutDescriptor(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUColor(override val handler: JvmNativeAddress) : CStructure {
    var r: Double
        get() = getDouble(0L)
        set(value) = set(0L, value)

    var g: Double
        get() = getDouble(8L)
        set(value) = set(8L, value)

    var b: Double
        get() = getDouble(16L)
        set(value) = set(16L, value)

    var a: Double
        get() = getDouble(24L)
        set(value) = set(24L, value)

    companion object {
        const val SIZE = 32L

        fun allocate(allocator: MemoryAllocator): WGPUColor = WGPUColor(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUColor) -> Unit): ArrayHolder<WGPUColor> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUColor(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPURenderPassColorAttachment(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var view: JvmNativeAddress?
        get() = get(C_POINTER, 8L)
        set(value) = set(C_POINTER, 8L, value)

    var depthSlice: UInt
        get() = getUInt(16L)
        set(value) = set(16L, value)

    var resolveTarget: JvmNativeAddress?
        get() = get(C_POINTER, 24L)
        set(value) = set(C_POINTER, 24L, value)

    var loadOp: UInt
        get() = getUInt(32L)
        set(value) = set(32L, value)

    var storeOp: UInt
        get() = getUInt(36L)
        set(value) = set(36L, value)

    val clearValue: WGPUColor
        get() = WGPUColor(JvmNativeAddress(handler.handler.asSlice(40L, 32L)))

    companion object {
        const val SIZE = 72L

        fun allocate(allocator: MemoryAllocator): WGPURenderPassColorAttachment = WGPURenderPassColorAttachment(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPURenderPassColorAttachment) -> Unit): ArrayHolder<WGPURenderPassColorAttachment> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPURenderPassColorAttachment(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

/**
 * In webgpu.h the bytes after colorAttachments hold the depthStencilAttachment pointer at 40,
 * occlusionQuerySet at 48 and timestampWrites at 56. The stub exposes none of them, although SIZE
 * still covers all three.
 */
class WGPURenderPassDescriptor(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    val label: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(8L, 16L)))

    var colorAttachmentCount: ULong
        get() = getULong(24L)
        set(value) = set(24L, value)

    var colorAttachments: ArrayHolder<WGPURenderPassColorAttachment>?
        get() = get(C_POINTER, 32L).takeIf { it.handler.address() != 0L }?.let { ArrayHolder(it) }
        set(value) = set(C_POINTER, 32L, value?.handler)

    companion object {
        const val SIZE = 64L

        fun allocate(allocator: MemoryAllocator): WGPURenderPassDescriptor = WGPURenderPassDescriptor(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPURenderPassDescriptor) -> Unit): ArrayHolder<WGPURenderPassDescriptor> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPURenderPassDescriptor(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPURequestAdapterOptions(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var featureLevel: UInt
        get() = getUInt(8L)
        set(value) = set(8L, value)

    var powerPreference: UInt
        get() = getUInt(12L)
        set(value) = set(12L, value)

    var forceFallbackAdapter: Boolean
        get() = getInt(16L) != 0
        set(value) = set(16L, value)

    var backendType: UInt
        get() = getUInt(20L)
        set(value) = set(20L, value)

    var compatibleSurface: JvmNativeAddress?
        get() = get(C_POINTER, 24L)
        set(value) = set(C_POINTER, 24L, value)

    companion object {
        const val SIZE = 32L

        fun allocate(allocator: MemoryAllocator): WGPURequestAdapterOptions = WGPURequestAdapterOptions(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPURequestAdapterOptions) -> Unit): ArrayHolder<WGPURequestAdapterOptions> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPURequestAdapterOptions(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUTexelCopyBufferLayout(override val handler: JvmNativeAddress) : CStructure {
    var offset: ULong
        get() = getULong(0L)
        set(value) = set(0L, value)

    var bytesPerRow: UInt
        get() = getUInt(8L)
        set(value) = set(8L, value)

    var rowsPerImage: UInt
        get() = getUInt(12L)
        set(value) = set(12L, value)

    companion object {
        const val SIZE = 16L

        fun allocate(allocator: MemoryAllocator): WGPUTexelCopyBufferLayout = WGPUTexelCopyBufferLayout(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUTexelCopyBufferLayout) -> Unit): ArrayHolder<WGPUTexelCopyBufferLayout> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUTexelCopyBufferLayout(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUTexelCopyBufferInfo(override val handler: JvmNativeAddress) : CStructure {
    val layout: WGPUTexelCopyBufferLayout
        get() = WGPUTexelCopyBufferLayout(JvmNativeAddress(handler.handler.asSlice(0L, 16L)))

    var buffer: JvmNativeAddress?
        get() = get(C_POINTER, 16L)
        set(value) = set(C_POINTER, 16L, value)

    companion object {
        const val SIZE = 24L

        fun allocate(allocator: MemoryAllocator): WGPUTexelCopyBufferInfo = WGPUTexelCopyBufferInfo(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUTexelCopyBufferInfo) -> Unit): ArrayHolder<WGPUTexelCopyBufferInfo> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUTexelCopyBufferInfo(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUTexelCopyTextureInfo(override val handler: JvmNativeAddress) : CStructure {
    var texture: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var mipLevel: UInt
        get() = getUInt(8L)
        set(value) = set(8L, value)

    val origin: WGPUOrigin3D
        get() = WGPUOrigin3D(JvmNativeAddress(handler.handler.asSlice(12L, 12L)))

    var aspect: UInt
        get() = getUInt(24L)
        set(value) = set(24L, value)

    companion object {
        const val SIZE = 32L

        fun allocate(allocator: MemoryAllocator): WGPUTexelCopyTextureInfo = WGPUTexelCopyTextureInfo(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUTexelCopyTextureInfo) -> Unit): ArrayHolder<WGPUTexelCopyTextureInfo> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUTexelCopyTextureInfo(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

/**
 * webgpu.h places viewFormatCount at offset 64 and the viewFormats pointer at offset 72. The stub
 * has accessors for neither, so extra view formats cannot be listed through this class.
 */
class WGPUTextureDescriptor(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    val label: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(8L, 16L)))

    var usage: ULong
        get() = getULong(24L)
        set(value) = set(24L, value)

    var dimension: UInt
        get() = getUInt(32L)
        set(value) = set(32L, value)

    val size: WGPUExtent3D
        get() = WGPUExtent3D(JvmNativeAddress(handler.handler.asSlice(36L, 12L)))

    var format: Int
        get() = getInt(48L)
        set(value) = set(48L, value)

    var mipLevelCount: UInt
        get() = getUInt(52L)
        set(value) = set(52L, value)

    var sampleCount: UInt
        get() = getUInt(56L)
        set(value) = set(56L, value)

    companion object {
        const val SIZE = 80L

        fun allocate(allocator: MemoryAllocator): WGPUTextureDescriptor = WGPUTextureDescriptor(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUTextureDescriptor) -> Unit): ArrayHolder<WGPUTextureDescriptor> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUTextureDescriptor(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUVertexAttribute(override val handler: JvmNativeAddress) : CStructure {
    var format: Int
        get() = getInt(0L)
        set(value) = set(0L, value)

    var offset: ULong
        get() = getULong(8L)
        set(value) = set(8L, value)

    var shaderLocation: UInt
        get() = getUInt(16L)
        set(value) = set(16L, value)

    companion object {
        const val SIZE = 24L

        fun allocate(allocator: MemoryAllocator): WGPUVertexAttribute = WGPUVertexAttribute(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUVertexAttribute) -> Unit): ArrayHolder<WGPUVertexAttribute> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUVertexAttribute(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUVertexBufferLayout(override val handler: JvmNativeAddress) : CStructure {
    var stepMode: Int
        get() = getInt(0L)
        set(value) = set(0L, value)

    var arrayStride: ULong
        get() = getULong(8L)
        set(value) = set(8L, value)

    var attributeCount: ULong
        get() = getULong(16L)
        set(value) = set(16L, value)

    var attributes: ArrayHolder<WGPUVertexAttribute>?
        get() = get(C_POINTER, 24L).takeIf { it.handler.address() != 0L }?.let { ArrayHolder(it) }
        set(value) = set(C_POINTER, 24L, value?.handler)

    companion object {
        const val SIZE = 32L

        fun allocate(allocator: MemoryAllocator): WGPUVertexBufferLayout = WGPUVertexBufferLayout(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUVertexBufferLayout) -> Unit): ArrayHolder<WGPUVertexBufferLayout> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUVertexBufferLayout(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUSurfaceCapabilities(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var usages: ULong
        get() = getULong(8L)
        set(value) = set(8L, value)

    var formatCount: ULong
        get() = getULong(16L)
        set(value) = set(16L, value)

    var formats: ArrayHolder<UInt>?
        get() = get(C_POINTER, 24L).takeIf { it.handler.address() != 0L }?.let { ArrayHolder(it) }
        set(value) = set(C_POINTER, 24L, value?.handler)

    var presentModeCount: ULong
        get() = getULong(32L)
        set(value) = set(32L, value)

    var presentModes: ArrayHolder<UInt>?
        get() = get(C_POINTER, 40L).takeIf { it.handler.address() != 0L }?.let { ArrayHolder(it) }
        set(value) = set(C_POINTER, 40L, value?.handler)

    var alphaModeCount: ULong
        get() = getULong(48L)
        set(value) = set(48L, value)

    var alphaModes: ArrayHolder<UInt>?
        get() = get(C_POINTER, 56L).takeIf { it.handler.address() != 0L }?.let { ArrayHolder(it) }
        set(value) = set(C_POINTER, 56L, value?.handler)

    companion object {
        const val SIZE = 64L

        fun allocate(allocator: MemoryAllocator): WGPUSurfaceCapabilities = WGPUSurfaceCapabilities(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUSurfaceCapabilities) -> Unit): ArrayHolder<WGPUSurfaceCapabilities> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUSurfaceCapabilities(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUSurfaceConfiguration(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    var device: JvmNativeAddress?
        get() = get(C_POINTER, 8L)
        set(value) = set(C_POINTER, 8L, value)

    var format: UInt
        get() = getUInt(16L)
        set(value) = set(16L, value)

    var usage: ULong
        get() = getULong(24L)
        set(value) = set(24L, value)

    var width: UInt
        get() = getUInt(32L)
        set(value) = set(32L, value)

    var height: UInt
        get() = getUInt(36L)
        set(value) = set(36L, value)

    var viewFormatCount: ULong
        get() = getULong(40L)
        set(value) = set(40L, value)

    var viewFormats: ArrayHolder<UInt>?
        get() = get(C_POINTER, 48L).takeIf { it.handler.address() != 0L }?.let { ArrayHolder(it) }
        set(value) = set(C_POINTER, 48L, value?.handler)

    var alphaMode: UInt
        get() = getUInt(56L)
        set(value) = set(56L, value)

    var presentMode: UInt
        get() = getUInt(60L)
        set(value) = set(60L, value)

    companion object {
        const val SIZE = 64L

        fun allocate(allocator: MemoryAllocator): WGPUSurfaceConfiguration = WGPUSurfaceConfiguration(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUSurfaceConfiguration) -> Unit): ArrayHolder<WGPUSurfaceConfiguration> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUSurfaceConfiguration(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUSurfaceDescriptor(override val handler: JvmNativeAddress) : CStructure {
    var nextInChain: JvmNativeAddress?
        get() = get(C_POINTER, 0L)
        set(value) = set(C_POINTER, 0L, value)

    val label: WGPUStringView
        get() = WGPUStringView(JvmNativeAddress(handler.handler.asSlice(8L, 16L)))

    companion object {
        const val SIZE = 24L

        fun allocate(allocator: MemoryAllocator): WGPUSurfaceDescriptor = WGPUSurfaceDescriptor(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUSurfaceDescriptor) -> Unit): ArrayHolder<WGPUSurfaceDescriptor> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUSurfaceDescriptor(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUSurfaceSourceAndroidNativeWindow(override val handler: JvmNativeAddress) : CStructure {
    val chain: WGPUChainedStruct
        get() = WGPUChainedStruct(JvmNativeAddress(handler.handler.asSlice(0L, 16L)))

    var window: JvmNativeAddress?
        get() = get(C_POINTER, 16L)
        set(value) = set(C_POINTER, 16L, value)

    companion object {
        const val SIZE = 24L

        fun allocate(allocator: MemoryAllocator): WGPUSurfaceSourceAndroidNativeWindow = WGPUSurfaceSourceAndroidNativeWindow(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUSurfaceSourceAndroidNativeWindow) -> Unit): ArrayHolder<WGPUSurfaceSourceAndroidNativeWindow> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUSurfaceSourceAndroidNativeWindow(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}

class WGPUSurfaceSourceMetalLayer(override val handler: JvmNativeAddress) : CStructure {
    val chain: WGPUChainedStruct
        get() = WGPUChainedStruct(JvmNativeAddress(handler.handler.asSlice(0L, 16L)))

    var layer: JvmNativeAddress?
        get() = get(C_POINTER, 16L)
        set(value) = set(C_POINTER, 16L, value)

    companion object {
        const val SIZE = 24L

        fun allocate(allocator: MemoryAllocator): WGPUSurfaceSourceMetalLayer = WGPUSurfaceSourceMetalLayer(allocator.allocate(SIZE))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUSurfaceSourceMetalLayer) -> Unit): ArrayHolder<WGPUSurfaceSourceMetalLayer> {
            val block = allocator.allocate(SIZE * count.toLong())
            for (index in 0u until count) {
                provider(index, WGPUSurfaceSourceMetalLayer(JvmNativeAddress(block.handler.asSlice(index.toLong() * SIZE, SIZE))))
            }
            return ArrayHolder(block)
        }
    }
}
