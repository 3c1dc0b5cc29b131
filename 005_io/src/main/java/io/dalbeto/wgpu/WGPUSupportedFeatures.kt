/*
 * Maps a native struct holding a feature count and a pointer to an array of feature names onto
 * native memory. The companion builds the struct layout and hands out views, either one struct or
 * a packed array of them. ByReference reads and writes each field at its fixed offset from the
 * wrapped address.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.C_LONG
import ffi.C_POINTER
import ffi.CStructure
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout

public interface WGPUSupportedFeatures : CStructure {
    public var featureCount: ULong
    public var features: ArrayHolder<WGPUFeatureName>?

    public companion object {
        internal val LAYOUT: StructLayout

        public val featureCountOffset: Long
        public val featureCountLayout: ValueLayout

        public val featuresOffset: Long
        public val featuresLayout: ValueLayout

        init {
            LAYOUT = MemoryLayout.structLayout(
                C_LONG.withName("featureCount"),
                C_POINTER.withName("features"),
            ).withName("WGPUSupportedFeatures");

            featureCountOffset = 0L
            featureCountLayout = C_LONG
            // The pointer starts at byte 8, right after the count. This offset and the 16-byte
            // size used when allocating must stay in step with LAYOUT.
            featuresOffset = 8L
            featuresLayout = C_POINTER
        }

        public operator fun invoke(address: JvmNativeAddress): WGPUSupportedFeatures =
            ByReference(address)

        public fun allocate(allocator: MemoryAllocator): WGPUSupportedFeatures =
            invoke(allocator.allocate(16L))

        // Each element of the array occupies 16 bytes.
        public fun allocateArray(
            allocator: MemoryAllocator,
            elementCount: UInt,
            provider: (UInt, WGPUSupportedFeatures) -> Unit
        ): ArrayHolder<WGPUSupportedFeatures> {
            // Element i starts at byte i × 16, so three elements take 48 bytes and index 2 begins
            // at byte 32. A count of zero never calls provider.
            val address = allocator.allocate(16L * elementCount.toLong())
            (0u until elementCount).forEach { index ->
                provider(index, invoke(JvmNativeAddress(address.handler.asSlice(index.toLong() * 16L))))
            }
            return ArrayHolder(address)
        }
    }

    @JvmInline
    public value class ByReference(override val handler: JvmNativeAddress) : WGPUSupportedFeatures {
        override var featureCount: ULong
            get() = getULong(featureCountOffset)
            set(value) {
                set(featureCountOffset, value)
            }

        /**
         * The getter always wraps the stored pointer in a new ArrayHolder, so it never returns
         * null. Setting null passes a null handler on to set.
         */
        override var features: ArrayHolder<WGPUFeatureName>?
            get() = ArrayHolder(get(featuresLayout, featuresOffset))
            set(value) {
                set(featuresLayout, featuresOffset, value?.handler)
            }
    }
}
