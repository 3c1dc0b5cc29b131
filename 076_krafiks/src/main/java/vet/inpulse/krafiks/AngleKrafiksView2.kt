/*
 * Shows frames rendered on a shared ANGLE render thread inside a Compose Canvas, with an optional
 * overlay drawn on top. A render slot is allocated asynchronously for each app and thread. Each
 * draw pass requests a frame at the current state and size, then wraps the slot's latest pixel
 * buffer as a Skia image while holding the frame lock. Redraws follow the frameRequest counter,
 * which rises on every state change and, in continuous mode, once per display frame.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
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
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import vet.inpulse.krafiks.angle.AngleRenderThread2
import vet.inpulse.krafiks.angle.RenderingSlot
import kotlin.concurrent.withLock
import kotlin.math.ceil

@Composable
fun <T> AngleKrafiksView2(
    modifier: Modifier,
    app: KrafiksApp<T>,
    state: T,
    continuousRendering: Boolean,
    onUpdateStats: (RendererStats) -> Unit,
    backend: AngleBackend,
) {
    val backendType = backend.toType()
    // One thread per backend type; changing the backend yields a new thread and, through
    // produceState's keys, a new slot.
    val renderThread = remember(backendType) {
        AngleRenderThread2.obtainThread(backendType)
    }
    val frameRequestState = remember { mutableLongStateOf(0L) }
    var frameRequest by frameRequestState
    // Stays null until allocation completes, and draw passes return early until then.
    val slot by produceState<RenderingSlot<T>?>(initialValue = null, app, renderThread) {
        // Release the previous slot before allocating a new one
        value?.markForRemoval()

        value = renderThread.allocateSlot(app).await() as RenderingSlot<T>
    }

    LaunchedEffect(state) {
        ++frameRequest
        // Without continuous rendering the frame for the new state is rendered after that redraw,
        // so wait for it and draw once more.
        if (!continuousRendering) {
            slot?.takeIf { it.latestFrame != null }?.let { awaitSlotFrame(it, frameRequestState) }
        }
    }

    // Keyed on Unit, so this runs only when the view leaves composition; slots replaced earlier
    // are released inside produceState.
    DisposableEffect(Unit) {
        onDispose {
            slot?.markForRemoval()
        }
    }

    LaunchedEffect(continuousRendering) {
        if (continuousRendering) {
            while (isActive) {
                // Bumping the counter inside withFrameNanos ties redraws to display frames; when
                // continuous rendering is turned off, the key change cancels this loop.
                withFrameNanos {
                    frameRequest++
                }
            }
        }
    }

    val measurer = rememberTextMeasurer()
    val scope = rememberCoroutineScope()
    // Each counter change discards and rebuilds the Canvas, so drawWithCache cannot keep serving
    // an old draw.
    key(frameRequest) {
        Canvas(modifier = modifier.graphicsLayer().drawWithCache {
            return@drawWithCache onDrawBehind {
                // Rounded up to cover fractional sizes, e.g. 100.4 by 50.0 requests 101 by 50.
                val w = ceil(size.width).toInt()
                val h = ceil(size.height).toInt()
                if (w <= 0 || h <= 0) {
                    // Skip drawing when the area is empty
                    return@onDrawBehind
                }

                val slot = slot
                    ?: return@onDrawBehind

                slot.setOnUpdateStats(onUpdateStats)

                slot.requestFrame(state, w, h)
                // The buffer is wrapped without copying, so it is read only while frameLock is
                // held, through drawImage.
                slot.frameLock.withLock {
                    slot.latestFrame?.let {
                        // At 4 bytes per pixel, a 300 by 200 frame spans 240000 bytes, with 1200
                        // bytes per row.
                        val img = Image.makeRaster(
                            ImageInfo(
                                it.width,
                                it.height,
                                colorType = ColorType.RGBA_8888,
                                alphaType = ColorAlphaType.UNPREMUL,
                            ),
                            Data.makeWithoutCopy(it.data.address(), it.width * it.height * 4, Data.makeEmpty()),
                            it.width * 4,
                        )

                        drawContext.canvas.nativeCanvas.run {
                            save()
                            // Mirrors the y axis so the buffer's first row lands at the bottom.
                            translate(0f, img.height.toFloat())
                            scale(1f, -1f)
                            drawImage(img, 0f, 0f, null)
                            restore()
                        }
                    } ?: run {
                        // No frame exists yet, so a coroutine waits for one instead of blocking
                        // the draw pass.
                        scope.launch {
                            awaitSlotFrame(slot, frameRequestState)
                        }
                    }
                }

                (app as? ComposeOverlay<T>)?.drawOverlay(state, this, measurer)
            }
        }, contentDescription = "angle-graphic") {}
    }
}
