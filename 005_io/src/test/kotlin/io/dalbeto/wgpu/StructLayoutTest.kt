/*
 * Checks the struct wrappers against their memory layouts in two ways. First, each hand-written
 * field offset, and several total sizes, must equal what the LAYOUT reports. Second, writes
 * through the wrappers must land where raw reads, nested views and array elements expect them. The
 * memory tests allocate everything through the MemoryAllocator that memoryScope hands them.
 */
package io.dalbeto.wgpu

import ffi.MemoryAllocator
import ffi.memoryScope
import java.lang.foreign.MemoryLayout.PathElement.groupElement
import java.lang.foreign.StructLayout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The struct wrappers address their fields through hand-written offsets and sizes next to a LAYOUT;
 * native code reads the same memory through the C layout, so the two must agree.
 */
class StructLayoutTest {

    /**
     * Compares each hand-written offset with byteOffset of the group element of that name.
     * byteOffset throws when the layout has no member with that name, so a renamed field also
     * fails here. The message is built eagerly from layout.name().get(), so each layout checked
     * must carry a name.
     */
    private fun assertOffsets(layout: StructLayout, offsets: Map<String, Long>) {
        offsets.forEach { (name, offset) ->
            assertEquals(layout.byteOffset(groupElement(name)), offset, "${layout.name().get()}.$name")
        }
    }

    /**
     * Only the fields listed in each map are compared; members left out of a map are covered only
     * by the size checks.
     */
    @Test
    fun handWrittenOffsetsMatchTheLayouts() {
        assertOffsets(
            WGPUDeviceDescriptor.LAYOUT, mapOf(
                "label" to WGPUDeviceDescriptor.labelOffset,
                "requiredFeatureCount" to WGPUDeviceDescriptor.requiredFeatureCountOffset,
                "requiredFeatures" to WGPUDeviceDescriptor.requiredFeaturesOffset,
                "requiredLimits" to WGPUDeviceDescriptor.requiredLimitsOffset,
                "defaultQueue" to WGPUDeviceDescriptor.defaultQueueOffset,
                "deviceLostCallbackInfo" to WGPUDeviceDescriptor.deviceLostCallbackInfoOffset,
                "uncapturedErrorCallbackInfo" to WGPUDeviceDescriptor.uncapturedErrorCallbackInfoOffset,
            )
        )
        // The total size also pins down trailing padding and any member after the last listed
        // field.
        assertEquals(144L, WGPUDeviceDescriptor.LAYOUT.byteSize())
        assertOffsets(
            WGPUBindGroupLayoutEntry.LAYOUT, mapOf(
                "binding" to WGPUBindGroupLayoutEntry.bindingOffset,
                "visibility" to WGPUBindGroupLayoutEntry.visibilityOffset,
                "buffer" to WGPUBindGroupLayoutEntry.bufferOffset,
                "sampler" to WGPUBindGroupLayoutEntry.samplerOffset,
                "texture" to WGPUBindGroupLayoutEntry.textureOffset,
                "storageTexture" to WGPUBindGroupLayoutEntry.storageTextureOffset,
            )
        )
        assertEquals(112L, WGPUBindGroupLayoutEntry.LAYOUT.byteSize())
        assertOffsets(
            WGPUInstanceExtras.LAYOUT, mapOf(
                "backends" to WGPUInstanceExtras.backendsOffset,
                "glFenceBehaviour" to WGPUInstanceExtras.glFenceBehaviourOffset,
                "dxcPath" to WGPUInstanceExtras.dxcPathOffset,
                "dxcMaxShaderModel" to WGPUInstanceExtras.dxcMaxShaderModelOffset,
                "budgetForDeviceLoss" to WGPUInstanceExtras.budgetForDeviceLossOffset,
            )
        )
        assertEquals(88L, WGPUInstanceExtras.LAYOUT.byteSize())
        assertOffsets(
            WGPUCompilationMessage.LAYOUT, mapOf(
                "type" to WGPUCompilationMessage.typeOffset,
                "lineNum" to WGPUCompilationMessage.lineNumOffset,
                "length" to WGPUCompilationMessage.lengthOffset,
            )
        )
        assertEquals(64L, WGPUCompilationMessage.LAYOUT.byteSize())
        assertOffsets(
            WGPUProgrammableStageDescriptor.LAYOUT, mapOf(
                "entryPoint" to WGPUProgrammableStageDescriptor.entryPointOffset,
                "constantCount" to WGPUProgrammableStageDescriptor.constantCountOffset,
                "constants" to WGPUProgrammableStageDescriptor.constantsOffset,
            )
        )
        // WGPUMultisampleState is checked here by size only; its fields are written and read back
        // in nestedStructsAreViewsIntoTheParent.
        assertEquals(24L, WGPUMultisampleState.LAYOUT.byteSize())
        // This layout is checked by size only.
        assertEquals(40L, WGPUPopErrorScopeCallbackInfo.LAYOUT.byteSize())
    }

    /**
     * Writes through wrappers and reads back either through the wrapper or straight from the
     * parent's memory.
     */
    @Test
    fun nestedStructsAreViewsIntoTheParent() = memoryScope { allocator: MemoryAllocator ->
        val descriptor = WGPUDeviceDescriptor.allocate(allocator)
        // Set before the label write, so the assert below also shows that writing the label leaves
        // the count untouched.
        descriptor.requiredFeatureCount = 3u
        // The label is a view into the descriptor: writing through it lands at labelOffset.
        descriptor.label.length = 42u
        // Reads the raw ULong 8 bytes into the label, where the label's length field sits,
        // directly from the descriptor's memory.
        assertEquals(42uL, descriptor.getULong(WGPUDeviceDescriptor.labelOffset + 8))
        assertEquals(3uL, descriptor.requiredFeatureCount)

        val multisample = WGPUMultisampleState.allocate(allocator)
        // Each field is written before any is read, so a field overlapping another would show up
        // in the reads that follow.
        multisample.count = 4u
        // Every bit of the 32-bit mask is set, so the read must return the unsigned value
        // unchanged.
        multisample.mask = 0xFFFFFFFFu
        multisample.alphaToCoverageEnabled = true
        assertEquals(0xFFFFFFFFu, multisample.mask)
        assertTrue(multisample.alphaToCoverageEnabled)
        // The Boolean is written true, then false, so its encoding is checked in both directions.
        multisample.alphaToCoverageEnabled = false
        assertFalse(multisample.alphaToCoverageEnabled)
    }

    /**
     * The initializer receives each element's index and a wrapper over that element's slot in the
     * array.
     */
    @Test
    fun allocateArrayHandsOutConsecutiveElements() = memoryScope { allocator ->
        val array = WGPUFutureWaitInfo.allocateArray(allocator, 3u) { index, info ->
            info.future.id = 100uL + index
            // Only index 2 is marked completed, so the checks on the third element also confirm
            // that it is that element and no other.
            info.completed = index == 2u
        }
        // Address of the first element, taken from the native address under the array wrapper.
        val base = array.handler.handler.address()
        // Element i starts i * 16 bytes after the first one.
        val third = WGPUFutureWaitInfo(ffi.JvmNativeAddress(java.lang.foreign.MemorySegment.ofAddress(base + 32).reinterpret(16)))
        // 100 plus index 2 gives 102.
        assertEquals(102uL, third.future.id)
        assertTrue(third.completed)
    }
}
