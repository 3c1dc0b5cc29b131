/*
 * Picks the rendering backend for a KrafiksView from the composition local and hands off to the
 * WGPU or ANGLE view. A null stats callback becomes a no-op, and a plain OpenGLES backend is
 * rejected.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

@Composable
fun <T> KrafiksView(modifier: Modifier, app: KrafiksApp<T>, state: T, continuousRendering: Boolean = true, onUpdateStats: ((RendererStats) -> Unit)? = {}) {
    when (val backend = LocalKrafiksRenderingBackend.current) {
        RenderingBackend.OpenGLES -> error("not supported")
        is RenderingBackend.WGPU -> {
            WgpuKrafiksView(modifier, app, state, continuousRendering, onUpdateStats ?: {})
        }
        is RenderingBackend.Angle,
        null -> {
            // With no backend, or with Automatic, a per-OS default is used: Linux gets OpenGL,
            // Windows D3D11 and macOS Metal. Any other host fails.
            val actualBackend = backend
                ?.takeIf { it.backend != AngleBackend.Automatic }
                ?: when(hostOs) {
                    OS.Linux -> RenderingBackend.Angle(AngleBackend.OpenGL)
                    OS.Windows -> RenderingBackend.Angle(AngleBackend.D3D11)
                    OS.MacOS -> RenderingBackend.Angle(AngleBackend.Metal)
                    else -> error("not supported: $hostOs")
                }

            // On Linux a request for OpenGLES through ANGLE runs as OpenGL instead.
            val ifLinuxOpenGl =
                if (hostOs == OS.Linux && (actualBackend.backend == AngleBackend.OpenGL || actualBackend.backend == AngleBackend.OpenGLES)) {
                    RenderingBackend.Angle(AngleBackend.OpenGL)
                } else {
                    actualBackend
                }

            AngleKrafiksView2(modifier, app, state, continuousRendering, onUpdateStats ?: {}, ifLinuxOpenGl.backend)
        }
    }
}
