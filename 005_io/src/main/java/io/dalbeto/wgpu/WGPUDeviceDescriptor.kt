/*
 * Maps a native WGPUDeviceDescriptor struct onto Kotlin properties that read and write its memory
 * directly. The companion holds the struct layout and fixed byte offsets. allocate and
 * allocateArray reserve 144 bytes per struct and wrap them in ByReference, whose accessors use
 * those offsets. Pointer and scalar fields go through get and set, while embedded structs come
 * back as views over slices of the same memory, so changes made through them land in the
 * descriptor itself.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.C_LONG
import ffi.C_POINTER
import ffi.CStructure
import ffi.JvmNativeAddress
import ffi.MemoryAllocator
import java.lang.foreign.MemoryLayout

interface WGPUDeviceDescriptor : CStructure {

    var nextInChain: JvmNativeAddress?
    val label: WGPUStringView
    var requiredFeatureCount: ULong
    var requiredFeatures: ArrayHolder<WGPUFeatureName>?
    var requiredLimits: WGPULimits?
    val defaultQueue: WGPUQueueDescriptor
    val deviceLostCallbackInfo: WGPUDeviceLostCallbackInfo
    val uncapturedErrorCallbackInfo: WGPUUncapturedErrorCallbackInfo

    companion object  {
        /**
         * Field order here must match the offset constants below. The offsets step 0, 8, 24, 32,
         * 40, 48, 72 and 112, and the last 32-byte field ends at 144, the size that allocate
         * requests.
         */
        internal val LAYOUT = MemoryLayout.structLayout(
            C_POINTER.withName("nextInChain"),
            WGPUStringView.LAYOUT.withName("label"),
            C_LONG.withName("requiredFeatureCount"),
            C_POINTER.withName("requiredFeatures"),
            C_POINTER.withName("requiredLimits"),
            WGPUQueueDescriptor.LAYOUT.withName("defaultQueue"),
            WGPUDeviceLostCallbackInfo.LAYOUT.withName("deviceLostCallbackInfo"),
            WGPUUncapturedErrorCallbackInfo.LAYOUT.withName("uncapturedErrorCallbackInfo")
        ).withName("WGPUDeviceDescriptor")

        val nextInChainOffset = 0L
        val nextInChainLayout = C_POINTER
        /**
         * label takes 16 bytes, from 8 up to 24, which matches the slice length its getter uses.
         */
        val labelOffset = 8L
        val labelLayout = WGPUStringView.LAYOUT
        val requiredFeatureCountOffset = 24L
        val requiredFeatureCountLayout = C_LONG
        val requiredFeaturesOffset = 32L
        val requiredFeaturesLayout = C_POINTER
        val requiredLimitsOffset = 40L
        val requiredLimitsLayout = C_POINTER
        /**
         * defaultQueue spans 48 to 72, deviceLostCallbackInfo 72 to 112 and
         * uncapturedErrorCallbackInfo 112 to 144. Each slice length in ByReference must agree with
         * these gaps.
         */
        val defaultQueueOffset = 48L
        val defaultQueueLayout = WGPUQueueDescriptor.LAYOUT
        val deviceLostCallbackInfoOffset = 72L
        val deviceLostCallbackInfoLayout = WGPUDeviceLostCallbackInfo.LAYOUT
        val uncapturedErrorCallbackInfoOffset = 112L
        val uncapturedErrorCallbackInfoLayout = WGPUUncapturedErrorCallbackInfo.LAYOUT

        /**
         * Wraps an existing address without allocating or copying. The memory must hold at least
         * 144 bytes for every accessor to stay in bounds.
         */
        operator fun invoke(address: JvmNativeAddress): WGPUDeviceDescriptor = ByReference(address)

        fun allocate(allocator: MemoryAllocator): WGPUDeviceDescriptor =
            allocator.allocate(144L).let { invoke(it) }

        fun allocateArray(
            allocator: MemoryAllocator,
            size: UInt,
            provider: (UInt, WGPUDeviceDescriptor) -> Unit
        ): ArrayHolder<WGPUDeviceDescriptor> {
            // size.toLong() makes the product a Long, so 144 times a large UInt cannot overflow
            // Int. A size of 0 requests 0 bytes, and provider is never called.
            val arraySegment = allocator.allocate(144 * size.toLong())

            // Element idx starts at idx * 144, so index 2 is sliced at byte 288 and handed to
            // provider already wrapped as a descriptor.
            arraySegment.let { array ->
                // Each element is a 144-byte struct placed back to back
                (0u until size).forEach { idx ->
                    array.handler.asSlice(idx.toLong() * 144L)
                        .let { JvmNativeAddress(it) }
                        .let { invoke(it) }
                        .let { provider(idx, it) }
                }
            }

            // The holder wraps the whole segment, including every element that provider has filled
            // in.
            return arraySegment.let { ArrayHolder(it) }
        }
    }

    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUDeviceDescriptor {

        override var nextInChain: JvmNativeAddress?
            get() = get(nextInChainLayout, nextInChainOffset)
            set(value) = set(nextInChainLayout, nextInChainOffset, value)

        override val label: WGPUStringView
            get() = handler.handler.asSlice(labelOffset, 16L).let { addr -> WGPUStringView(JvmNativeAddress(addr)) }

        override var requiredFeatureCount: ULong
            get() = getULong(requiredFeatureCountOffset)
            set(value) = set(requiredFeatureCountOffset, value)

        /**
         * Setting this stores only the array pointer. requiredFeatureCount is a separate field and
         * must be set to the element count so the two agree.
         */
        override var requiredFeatures: ArrayHolder<WGPUFeatureName>?
            get() = get(requiredFeaturesLayout, requiredFeaturesOffset).let { ArrayHolder(it) }
            set(value) = set(requiredFeaturesLayout, requiredFeaturesOffset, value?.handler)

        override var requiredLimits: WGPULimits?
            get() = get(requiredLimitsLayout, requiredLimitsOffset).let { addr -> WGPULimits(addr) }
            set(value) = set(requiredLimitsLayout, requiredLimitsOffset, value?.handler)

        /**
         * The returned view shares this descriptor's memory, so setting its fields edits
         * defaultQueue in place rather than a copy.
         */
        override val defaultQueue: WGPUQueueDescriptor
            get() = handler.handler.asSlice(defaultQueueOffset, 24L).let { addr -> WGPUQueueDescriptor(JvmNativeAddress(addr)) }

        override val deviceLostCallbackInfo: WGPUDeviceLostCallbackInfo
            get() = handler.handler.asSlice(deviceLostCallbackInfoOffset, 40L).let { addr -> WGPUDeviceLostCallbackInfo(JvmNativeAddress(addr)) }

        override val uncapturedErrorCallbackInfo: WGPUUncapturedErrorCallbackInfo
            get() = handler.handler.asSlice(uncapturedErrorCallbackInfoOffset, 32L).let { addr -> WGPUUncapturedErrorCallbackInfo(JvmNativeAddress(addr)) }
    }
}
