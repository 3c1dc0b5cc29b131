package vet.inpulse.krafiks

/**
 * Graphics API that ANGLE renders through. Automatic leaves the choice to the host: KrafiksView
 * picks OpenGL on Linux, D3D11 on Windows and Metal on macOS.
 */
enum class AngleBackend {
    Automatic,
    OpenGL,
    OpenGLES,
    D3D11,
    Vulkan,
    Metal,
    /**
     * SwiftShader renders on the CPU, so it works without a GPU driver.
     */
    SwiftShader,
}
