package vet.inpulse.krafiks

enum class WgpuBackend {
    Vulkan,
    DirectX12,
    Metal,
    /**
     * Lets wgpu pick the backend.
     */
    Automatic,
}
