/*
 * Builds and tears down the wgpu object chain a renderer needs. create asks for an instance, then
 * an adapter for the chosen backend, then a device whose requested features are the adapter's
 * supported optional ones plus every required one, and it records the features the device reports
 * back. availableBackends probes each concrete backend with a throwaway instance and adapter.
 * close undoes the chain in reverse: it destroys and polls the device, releases it and the
 * adapter, then asks the still-live instance for a leak report before releasing the instance last.
 */
package vet.inpulse.krafiks.wgpu

import ffi.memoryScope
import io.dalbeto.wgpu.WGPUAdapter
import io.dalbeto.wgpu.WGPUDevice
import io.dalbeto.wgpu.WGPUInstance
import io.dalbeto.wgpu.wgpuAdapterRelease
import io.dalbeto.wgpu.wgpuCreateInstance
import io.dalbeto.wgpu.wgpuDeviceDestroy
import io.dalbeto.wgpu.wgpuDevicePoll
import io.dalbeto.wgpu.wgpuDeviceRelease
import io.dalbeto.wgpu.wgpuInstanceRelease

/**
 * Owns a wgpu [instance], [adapter] and [device], releasing them on [close].
 *
 * @param enabledFeatures the features enabled on [device]
 */
data class WgpuContext private constructor(
    val instance: WGPUInstance,
    val adapter: WGPUAdapter,
    val device: WGPUDevice,
    val enabledFeatures: Set<WgpuFeature>,
    val adapterInfo: AdapterInfo?,
) : AutoCloseable {

    companion object {
        /**
         * Backends for which wgpu hands out an adapter on this host, in [WgpuBackendType] order.
         * Empty when the wgpu native library cannot be loaded or gives no instance.
         */
        fun availableBackends(): List<WgpuBackendType> {
            // Any loading failure is reported as an empty list rather than thrown, including
            // errors such as UnsatisfiedLinkError.
            try {
                if (!WgpuNativeLoader.isLoaded) WgpuNativeLoader.load()
            } catch (e: Throwable) {
                return emptyList()
            }
            val instance = wgpuCreateInstance(null) ?: return emptyList()
            try {
                // Undefined and Null are never probed, and filtering keeps each entry's position,
                // so the result stays in entries order.
                return WgpuBackendType.entries
                    .filter { it != WgpuBackendType.Undefined && it != WgpuBackendType.Null }
                    .filter { backendType ->
                        val adapter = wgpuGetAdapter(null, instance, backendType.value)
                        // Each probe adapter is released at once, because only whether one came
                        // back matters.
                        adapter?.let { wgpuAdapterRelease(it) }
                        adapter != null
                    }
            } finally {
                // The probe instance is released even if a probe throws.
                wgpuInstanceRelease(instance)
            }
        }

        fun create(
            backendType: WgpuBackendType = WgpuBackendType.Undefined,
            optionalFeatures: Set<WgpuFeature> = emptySet(),
            requiredFeatures: Set<WgpuFeature> = emptySet()
        ): WgpuContext {
            val instance = checkNotNull(wgpuCreateInstance(null)) {
                "could not create wgpu instance"
            }
            val adapter = checkNotNull(wgpuGetAdapter(null, instance, backendType.value)) {
                "could not get adapter for backendType=$backendType"
            }
            val adapterInfo = wgpuAdapterGetInfo(adapter)
            val availableFeatures = wgpuAdapterGetFeatures(adapter)
            // Example: available {A, B}, optional {B, C} and required {D} give {B, D}. Required
            // features are requested even when the adapter lacks them, so device creation decides
            // what happens in that case.
            val deviceFeatures = (availableFeatures intersect optionalFeatures) union requiredFeatures
            val device = wgpuGetDevice(adapter, deviceFeatures)
            // This set is read back from the device rather than copied from deviceFeatures, so it
            // holds what the device itself reports.
            val enabledFeatures = wgpuDeviceGetFeatures(device)
            return WgpuContext(
                instance = instance,
                adapter = adapter,
                device = device,
                enabledFeatures = enabledFeatures,
                adapterInfo = adapterInfo,
            )
        }
    }

    override fun close() {
        // The device is destroyed, then polled with wait set to true so that pending work is
        // processed, and only then released. The adapter is released after the device.
        wgpuDeviceDestroy(device)
        wgpuDevicePoll(device, true, null)
        wgpuDeviceRelease(device)
        wgpuAdapterRelease(adapter)
        // Report any wgpu objects that are still alive after the release calls
        memoryScope { allocator ->
            val globalReport = WGPUGlobalReport.allocate(allocator)
            wgpuGenerateReport(instance, globalReport)
            // A registry with any allocated or user-kept entries counts as a leak. Only in that
            // case is the full report printed to stderr.
            val leakDetected = globalReport.surfaces.hasLeak() ||
                globalReport.hub.adapters.hasLeak() ||
                globalReport.hub.devices.hasLeak() ||
                globalReport.hub.queues.hasLeak() ||
                globalReport.hub.pipelineLayouts.hasLeak() ||
                globalReport.hub.shaderModules.hasLeak() ||
                globalReport.hub.bindGroupLayouts.hasLeak() ||
                globalReport.hub.bindGroups.hasLeak() ||
                globalReport.hub.commandBuffers.hasLeak() ||
                globalReport.hub.renderBundles.hasLeak() ||
                globalReport.hub.renderPipelines.hasLeak() ||
                globalReport.hub.computePipelines.hasLeak() ||
                globalReport.hub.pipelineCaches.hasLeak() ||
                globalReport.hub.querySets.hasLeak() ||
                globalReport.hub.buffers.hasLeak() ||
                globalReport.hub.textures.hasLeak() ||
                globalReport.hub.textureViews.hasLeak() ||
                globalReport.hub.samplers.hasLeak()
            if (leakDetected) {
                System.err.println(globalReport.toPrintableString())
            }
        }
        // The instance is released last because the report above is generated through it.
        wgpuInstanceRelease(instance)
    }

}
