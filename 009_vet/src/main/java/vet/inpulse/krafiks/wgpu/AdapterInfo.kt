/*
 * Holds a GPU adapter's reported properties; `formatted` joins type name, vendor, device,
 * description and architecture once, at construction.
 */
package vet.inpulse.krafiks.wgpu

data class AdapterInfo(
    val type: WgpuAdapterType,
    val backendType: WgpuBackendType,
    val architecture: String,
    val description: String,
    val device: String,
    val vendor: String
) {
    val formatted: String

    init {
        formatted = "${type.name}: $vendor - $device - $description - $architecture"
    }
}
