/*
 * Shows a KrafiksApp in Compose by running a WgpuRenderThread and drawing its latest image onto a
 * Canvas. The composable picks the wgpu backend type from the composition local and remembers one
 * render thread per backend type. It hands that thread the current state, the stats callback and
 * the target pixel size. A frame counter goes up when the state changes, or on every frame tick in
 * continuous mode. That counter keys the drawing block, so the image is drawn again each time.
 * Each draw reads latestFrame under frameLock and then sends on imageDone.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.rememberTextMeasurer
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vet.inpulse.krafiks.wgpu.WgpuBackendType
import kotlin.concurrent.withLock
import kotlin.math.ceil

/**
 * Composable function to render KrafiksApp using WGPU backend.
 * Supports optional continuous rendering mode.
 */
@Composable
public fun <T> WgpuKrafiksView(
    modifier: Modifier,
    app: KrafiksApp<T>,
    state: T,
    continuousRendering: Boolean,
    onUpdateStats: (RendererStats) -> Unit,
) {
    // Get rendering backend from CompositionLocal
    val backend = LocalKrafiksRenderingBackend.current
        ?: RenderingBackend.WGPU(WgpuBackend.Automatic)
    // Only OpenGLES is rejected here, so the cast below expects every other backend to be the WGPU
    // variant.
    if (backend == RenderingBackend.OpenGLES) {
        throw IllegalStateException("OpenGL ES backend is not supported on JVM")
    }
    val wgpuBackend = (backend as RenderingBackend.WGPU).backend

    // Convert WgpuBackend to WgpuBackendType
    val wgpuBackendType = when (wgpuBackend) {
        WgpuBackend.Vulkan -> WgpuBackendType.Vulkan
        WgpuBackend.DirectX12 -> WgpuBackendType.D3D12
        WgpuBackend.Metal -> WgpuBackendType.Metal
        // Automatic is passed on as Undefined rather than as any one graphics API.
        WgpuBackend.Automatic -> WgpuBackendType.Undefined
    }

    // Create render thread
    val renderThread = remember(wgpuBackendType) { WgpuRenderThread(app, wgpuBackendType) }

    // The state object is kept alongside the delegate so that coroutines can pass it to
    // awaitFrameDone.
    val frameVersionState = remember { mutableLongStateOf(0L) }
    var frameVersion by frameVersionState

    // Hand the current state to the render thread
    renderThread.currentState = state

    // Request new frame when state changes (even in single-frame mode)
    LaunchedEffect(state) {
        // Changing the version changes the key around the drawing block, so the block is rebuilt
        // for the new state.
        frameVersion++
        if (!continuousRendering && renderThread.latestFrame != null) {
            awaitFrameDone(renderThread, frameVersionState)
        }
    }

    // Keyed on the thread, so a new backend type disposes the old thread and starts the new one.
    DisposableEffect(renderThread) {
        renderThread.start()
        onDispose {
            RenderThreadDisposer(renderThread).dispose()
        }
    }

    // Keep the render thread's stats callback up to date
    LaunchedEffect(renderThread, onUpdateStats) {
        renderThread.onUpdateStats = onUpdateStats
    }

    // Continuous rendering mode - request a new frame on every frame tick
    // Only run when continuousRendering is enabled
    LaunchedEffect(continuousRendering) {
        // When the flag turns false the effect restarts, which cancels the old loop, and the new
        // run does nothing.
        if (continuousRendering) {
            while (isActive) {
                withFrameNanos {
                    // Trigger new frame request by incrementing counter
                    frameVersion++
                }
            }
        }
    }

    val textMeasurer = rememberTextMeasurer()
    val scope = rememberCoroutineScope()

    // Rebuild the drawing content whenever the frame version changes
    key(frameVersion) {
        // The drawing lives in this modifier chain, so the Canvas block itself is left empty.
        modifier
            .graphicsLayer()
            .drawWithCache {
                onDrawBehind {
                    // Rounding up turns a size such as 100.4 by 50.2 into 101 by 51. A zero-sized
                    // layout skips drawing and signalling.
                    val iw = ceil(size.width).toInt()
                    val ih = ceil(size.height).toInt()
                    if (iw > 0 && ih > 0) {
                        renderThread.targetWidth = iw
                        renderThread.targetHeight = ih
                        // The snapshot is read and drawn while frameLock is held.
                        renderThread.frameLock.withLock {
                            val snapshot = renderThread.latestFrame
                            if (snapshot == null) {
                                scope.launch {
                                    awaitFrameDone(renderThread, frameVersionState)
                                }
                            } else {
                                drawContext.canvas.nativeCanvas.drawImage(
                                    image = snapshot,
                                    left = 0f,
                                    top = 0f,
                                    paint = null,
                                )
                            }
                        }
                        // Sent after every draw attempt, even when no frame existed yet. trySend
                        // never suspends the draw call.
                        renderThread.imageDone.trySend(Unit)
                        // The overlay is drawn after the image, so it appears on top. The
                        // unchecked cast assumes the overlay uses the same T.
                        if (app is ComposeOverlay<*>) {
                            val overlay = app as ComposeOverlay<T>
                            overlay.drawOverlay(
                                state = state,
                                canvas = this,
                                textMeasurer = textMeasurer,
                            )
                        }
                    }
                }
            }
            .let { modifier ->
                Canvas(
                    modifier = modifier,
                    contentDescription = "wgpu-graphic",
                ) {
                    // No-op
                }
            }
    }
}
