package vet.inpulse.krafiks.wgpu

/**
 * An enumeration of supported `wgpu` backends.
 *
 * @param value The integer value of the back end type of the adapter.
 */
public enum class WgpuBackendType(public val value: UInt) {
    /**
     * An undefined back end.
     */
    Undefined(0u),

    /**
     * A null back end.
     */
    Null(1u),

    /**
     * The WebGPU back end.
     */
    WebGPU(2u),

    /**
     * The D3D11 back end.
     */
    D3D11(3u),

    /**
     * The D3D12 back end.
     */
    D3D12(4u),

    /**
     * The Metal back end.
     */
    Metal(5u),

    /**
     * The Vulkan back end.
     */
    Vulkan(6u),

    /**
     * The OpenGL back end.
     */
    OpenGL(7u),

    /**
     * The OpenGLES back end.
     */
    OpenGLES(8u);

    /**
     * The numeric values must match the native backend enumeration, since lookups compare them
     * directly.
     */
    public companion object {
        /**
         * Returns a [WgpuBackendType] from a [value].
         *
         * @param value The integer value of the back end type of the adapter.
         * @return The corresponding [WgpuBackendType], or [Undefined] if the value is not recognized.
         */
        public fun fromUInt(value: UInt): WgpuBackendType = entries.firstOrNull { it.value == value } ?: Undefined
    }
}
