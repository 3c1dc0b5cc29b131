/*
 * Models the choice of graphics backend as a closed set of options.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.staticCompositionLocalOf

sealed class RenderingBackend {
    data class WGPU(val backend: WgpuBackend) : RenderingBackend()
    data class Angle(val backend: AngleBackend = AngleBackend.Automatic) : RenderingBackend()
    data object OpenGLES : RenderingBackend()
}

/**
 * Reads as null unless a provider sets a backend.
 */
val LocalKrafiksRenderingBackend = staticCompositionLocalOf<RenderingBackend?> { null }
