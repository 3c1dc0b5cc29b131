/*
 * Reads report data held in native memory. WGPUGlobalReport wraps one allocated block, and its
 * surfaces and hub getters slice that block at fixed offsets into WGPURegistryReport and
 * WGPUHubReport views. Each getter builds a new wrapper over the same memory, and every count
 * property calls getULong on each access. The block must therefore stay allocated while any
 * wrapper derived from it is in use.
 */
package vet.inpulse.krafiks.wgpu

import ffi.CStructure
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

/**
 * The wgpu.h report structs filled by [wgpuGenerateReport], laid out for a 64-bit host (size_t
 * fields read as ULong). Object counts of one wgpu registry (32 bytes).
 */
class WGPURegistryReport(override val handler: JvmNativeAddress) : CStructure {
    /**
     * The fields are consecutive 8-byte values at offsets 0, 8, 16 and 24, which together fill
     * SIZE of 32 bytes.
     */
    val numAllocated: ULong get() = getULong(0L)
    val numKeptFromUser: ULong get() = getULong(8L)
    val numReleasedFromUser: ULong get() = getULong(16L)
    val elementSize: ULong get() = getULong(24L)

    companion object {
        const val SIZE = 32L
    }
}

/** The registries of the wgpu hub, in wgpu.h order. */
class WGPUHubReport(override val handler: JvmNativeAddress) : CStructure {
    /**
     * reinterpret widens the segment to the whole hub before slicing. For example, entry 3
     * (pipelineLayouts) starts at 3 * 32 = 96 bytes and spans 32 bytes.
     */
    private fun registry(index: Int) = WGPURegistryReport(
        JvmNativeAddress(handler.handler.reinterpret(SIZE).asSlice(index * WGPURegistryReport.SIZE, WGPURegistryReport.SIZE))
    )

    val adapters get() = registry(0)
    val devices get() = registry(1)
    val queues get() = registry(2)
    val pipelineLayouts get() = registry(3)
    val shaderModules get() = registry(4)
    val bindGroupLayouts get() = registry(5)
    val bindGroups get() = registry(6)
    val commandBuffers get() = registry(7)
    val renderBundles get() = registry(8)
    val renderPipelines get() = registry(9)
    val computePipelines get() = registry(10)
    val pipelineCaches get() = registry(11)
    val querySets get() = registry(12)
    val buffers get() = registry(13)
    val textures get() = registry(14)
    val textureViews get() = registry(15)
    val samplers get() = registry(16)

    companion object {
        // 17 registries of 32 bytes each give 544 bytes.
        const val SIZE = 17 * WGPURegistryReport.SIZE
    }
}

/** Surfaces registry followed by the hub report. */
class WGPUGlobalReport(override val handler: JvmNativeAddress) : CStructure {
    /**
     * Surfaces occupy the first 32 bytes, and the hub follows at offset 32.
     */
    val surfaces: WGPURegistryReport
        get() = WGPURegistryReport(JvmNativeAddress(handler.handler.reinterpret(SIZE).asSlice(0L, WGPURegistryReport.SIZE)))

    val hub: WGPUHubReport
        get() = WGPUHubReport(JvmNativeAddress(handler.handler.reinterpret(SIZE).asSlice(WGPURegistryReport.SIZE, WGPUHubReport.SIZE)))

    companion object {
        // 32 + 544 = 576 bytes.
        const val SIZE = WGPURegistryReport.SIZE + WGPUHubReport.SIZE

        // Reserves SIZE bytes to hand to the report call. The getters read whatever this memory
        // holds, so read them only after the report has been written.
        fun allocate(allocator: MemoryAllocator): WGPUGlobalReport = WGPUGlobalReport(allocator.allocate(SIZE))
    }
}
