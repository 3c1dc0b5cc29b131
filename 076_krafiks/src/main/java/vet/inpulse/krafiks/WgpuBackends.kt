/*
 * Translates between the public WgpuBackend choices and the internal WgpuBackendType values, and
 * builds the list of selectable backends.
 */
package vet.inpulse.krafiks

import vet.inpulse.krafiks.wgpu.WgpuBackendType
import vet.inpulse.krafiks.wgpu.WgpuContext

fun WgpuBackend.toType(): WgpuBackendType = when (this) {
	WgpuBackend.Vulkan -> WgpuBackendType.Vulkan
	WgpuBackend.DirectX12 -> WgpuBackendType.D3D12
	WgpuBackend.Metal -> WgpuBackendType.Metal
	// Undefined is the only type toPublic sends back to Automatic via its else branch, so the
	// round trip holds for all four values.
	WgpuBackend.Automatic -> WgpuBackendType.Undefined
}

fun WgpuBackendType.toPublic(): WgpuBackend = when (this) {
	WgpuBackendType.Vulkan -> WgpuBackend.Vulkan
	WgpuBackendType.D3D12 -> WgpuBackend.DirectX12
	WgpuBackendType.Metal -> WgpuBackend.Metal
	// Any backend without a public counterpart falls back to automatic selection
	else -> WgpuBackend.Automatic
}

/**
 * Automatic always comes first, followed by the context's backends in their reported order.
 */
fun availableWgpuBackends(): List<WgpuBackend> =
	listOf(WgpuBackend.Automatic) + WgpuContext.availableBackends().map { it.toPublic() }
