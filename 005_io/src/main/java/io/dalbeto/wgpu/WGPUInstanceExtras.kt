/*
 * Gives Kotlin code read and write access to a native WGPUInstanceExtras struct stored off-heap,
 * with each field at a fixed byte offset. The companion's LAYOUT describes the struct's shape, and
 * the offset constants repeat its positions. ByReference wraps an address, and its accessors pass
 * those offsets to the inherited CStructure helpers. The nested chain and dxcPath structs come
 * back as views over part of the same memory, so writing to them changes this struct. allocate and
 * allocateArray reserve 88-byte blocks and wrap them.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.CStructure
import ffi.C_INT
import ffi.C_LONG
import ffi.C_POINTER
import ffi.JvmNativeAddress
import ffi.MemoryAllocator
import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout
import kotlin.UInt
import kotlin.jvm.JvmInline

/**
 * This file supplies only one implementation, ByReference, which is backed by a native address.
 */
public interface WGPUInstanceExtras : CStructure {

    public val chain: WGPUChainedStruct
    public var backends: ULong
    public var flags: ULong
    public var dx12ShaderCompiler: UInt
    public var gles3MinorVersion: UInt
    public var glFenceBehaviour: UInt
    public val dxcPath: WGPUStringView
    public var dxcMaxShaderModel: UInt
    public var budgetForDeviceCreation: JvmNativeAddress?
    public var budgetForDeviceLoss: JvmNativeAddress?

    @JvmInline
    public value class ByReference(
        public override val handler: JvmNativeAddress
    ) : WGPUInstanceExtras {

        // Returns a view over bytes 0 to 15 of the same segment, not a copy, so any change made
        // through it changes this struct.
        override val chain: WGPUChainedStruct
            get() { return WGPUChainedStruct(JvmNativeAddress(handler.handler.asSlice(chainOffset, 16))) }

        override var backends: ULong
            get() { return getULong(backendsOffset) }
            set(value) { set(backendsOffset, value) }

        override var flags: ULong
            get() { return getULong(flagsOffset) }
            set(value) { set(flagsOffset, value) }

        override var dx12ShaderCompiler: UInt
            get() { return getUInt(dx12ShaderCompilerOffset) }
            set(value) { set(dx12ShaderCompilerOffset, value) }

        override var gles3MinorVersion: UInt
            get() { return getUInt(gles3MinorVersionOffset) }
            set(value) { set(gles3MinorVersionOffset, value) }

        override var glFenceBehaviour: UInt
            get() { return getUInt(glFenceBehaviourOffset) }
            set(value) { set(glFenceBehaviourOffset, value) }

        // Same view approach for the 16 bytes at offset 48, so string data edited here stays
        // inside the struct.
        override val dxcPath: WGPUStringView
            get() { return WGPUStringView(JvmNativeAddress(handler.handler.asSlice(dxcPathOffset, 16))) }

        override var dxcMaxShaderModel: UInt
            get() { return getUInt(dxcMaxShaderModelOffset) }
            set(value) { set(dxcMaxShaderModelOffset, value) }

        // Pointer fields pass the C_POINTER layout along with the offset to the generic get and
        // set helpers, unlike the typed integer accessors.
        override var budgetForDeviceCreation: JvmNativeAddress?
            get() { return get(budgetForDeviceCreationLayout, budgetForDeviceCreationOffset) }
            set(value) { set(budgetForDeviceCreationLayout, budgetForDeviceCreationOffset, value) }

        override var budgetForDeviceLoss: JvmNativeAddress?
            get() { return get(budgetForDeviceLossLayout, budgetForDeviceLossOffset) }
            set(value) { set(budgetForDeviceLossLayout, budgetForDeviceLossOffset, value) }
    }

    public companion object {
        /**
         * The padding keeps each field aligned. glFenceBehaviour ends at 44, so 4 bytes move
         * dxcPath to 48. dxcMaxShaderModel ends at 68, so 4 more bytes put the first pointer at
         * 72. The two pointers then end the struct at 88 bytes.
         */
        internal val LAYOUT = MemoryLayout.structLayout(
            WGPUChainedStruct.LAYOUT.withName("chain"),
            C_LONG.withName("backends"),
            C_LONG.withName("flags"),
            C_INT.withName("dx12ShaderCompiler"),
            C_INT.withName("gles3MinorVersion"),
            C_INT.withName("glFenceBehaviour"),
            MemoryLayout.paddingLayout(4),
            WGPUStringView.LAYOUT.withName("dxcPath"),
            C_INT.withName("dxcMaxShaderModel"),
            MemoryLayout.paddingLayout(4),
            C_POINTER.withName("budgetForDeviceCreation"),
            C_POINTER.withName("budgetForDeviceLoss"),
        ).withName("WGPUInstanceExtras")

        /**
         * These hard-coded offsets must match LAYOUT. For example, the 16-byte chain is followed
         * by two 8-byte longs at 16 and 24 and then ints at 32, 36 and 40.
         */
        public val chainOffset: Long = 0L
        public val chainLayout: StructLayout = WGPUChainedStruct.LAYOUT


        public val backendsOffset: Long = 16L
        public val backendsLayout: ValueLayout = C_LONG


        public val flagsOffset: Long = 24L
        public val flagsLayout: ValueLayout = C_LONG


        public val dx12ShaderCompilerOffset: Long = 32L
        public val dx12ShaderCompilerLayout: ValueLayout = C_INT


        public val gles3MinorVersionOffset: Long = 36L
        public val gles3MinorVersionLayout: ValueLayout = C_INT


        public val glFenceBehaviourOffset: Long = 40L
        public val glFenceBehaviourLayout: ValueLayout = C_INT


        public val dxcPathOffset: Long = 48L
        public val dxcPathLayout: StructLayout = WGPUStringView.LAYOUT


        public val dxcMaxShaderModelOffset: Long = 64L
        public val dxcMaxShaderModelLayout: ValueLayout = C_INT


        public val budgetForDeviceCreationOffset: Long = 72L
        public val budgetForDeviceCreationLayout: ValueLayout = C_POINTER


        public val budgetForDeviceLossOffset: Long = 80L
        public val budgetForDeviceLossLayout: ValueLayout = C_POINTER


        /**
         * Wraps the address as-is, without allocating or checking its size, so the caller must
         * supply at least 88 bytes.
         */
        public operator fun invoke(address: JvmNativeAddress): WGPUInstanceExtras {
            return ByReference(address)
        }

        /**
         * The value 88 is the total size produced by LAYOUT.
         */
        public fun allocate(allocator: MemoryAllocator): WGPUInstanceExtras {
            val address = allocator.allocate(88L)
            return invoke(address)
        }

        /**
         * Element i starts at i times 88, so length 3 allocates 264 bytes with elements at 0, 88
         * and 176. The provider runs once per element, in index order, before the holder is
         * returned. A length of 0 makes no provider calls.
         */
        public fun allocateArray(allocator: MemoryAllocator, length: UInt, provider: (UInt, WGPUInstanceExtras) -> Unit): ArrayHolder<WGPUInstanceExtras> {
            val address = allocator.allocate(88L * length.toLong())
            for (index in 0u until length) {
                // The one-argument asSlice runs to the end of the block, but each view only
                // touches its first 88 bytes.
                provider(index, invoke(JvmNativeAddress(address.handler.asSlice(index.toLong() * 88L))))
            }
            return ArrayHolder(address)
        }

    }
}
