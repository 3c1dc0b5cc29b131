package vet.inpulse.krafiks.angle

/**
 * Rendering backends ANGLE can target. Each entry holds the EGL platform
 * type value, the client extension that gates it, and — for SwiftShader —
 * the device-type value.
 */
public enum class AngleBackendType(
    public val eglPlatformType: Int,
    public val requiredClientExtension: String,
    public val eglDeviceType: Int? = null,
) {
    /** No explicit platform override — ANGLE picks. */
    Automatic(12806, "EGL_ANGLE_platform_angle"),
    OpenGL(
        12813,
        "EGL_ANGLE_platform_angle_opengl",
    ),
    OpenGLES(
        12814,
        "EGL_ANGLE_platform_angle_opengl",
    ),
    D3D11(
        12808,
        "EGL_ANGLE_platform_angle_d3d",
    ),
    Vulkan(
        13392,
        "EGL_ANGLE_platform_angle_vulkan",
    ),
    Metal(
        13449,
        "EGL_ANGLE_platform_angle_metal",
    ),
    /**
     * Shares Vulkan's platform type; the extra device-type value is what selects SwiftShader, so
     * this entry differs from Vulkan only in its third argument.
     */
    SwiftShader(
        13392,
        "EGL_ANGLE_platform_angle_device_type_swiftshader",
        13447,
    ),
    /**
     * The semicolon ends the entry list so members can follow; keep it when adding a backend.
     */
    ;

    /**
     * Whether this backend's [requiredClientExtension] is present in [clientExtensions].
     * [Automatic] is always available.
     */
    public fun isAvailable(clientExtensions: Set<String>): Boolean =
        this == Automatic || clientExtensions.contains(requiredClientExtension)

    /**
     * The result keeps declaration order, so Automatic always comes first.
     */
    public companion object {
        /** Every backend that [isAvailable] for [clientExtensions]. */
        public fun availableFor(clientExtensions: Set<String>): List<AngleBackendType> =
            entries.filter { it.isAvailable(clientExtensions) }
    }
}
