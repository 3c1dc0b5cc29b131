package vet.inpulse.krafiks

enum class WgpuBackend {
    Vulkan,
    DirectX12,
    Metal,
    /**
     * Used when the backend is not one of the named ones.
     */
    Undefined,
}
