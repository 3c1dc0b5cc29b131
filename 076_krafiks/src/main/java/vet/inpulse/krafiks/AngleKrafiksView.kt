package vet.inpulse.krafiks

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.rememberTextMeasurer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.concurrent.withLock
import kotlin.math.ceil

@Composable
internal fun <T> AngleKrafiksView(
    modifier: Modifier,
    app: KrafiksApp<T>,
    state: T,
    continuousRendering: Boolean,
    onUpdateStats: (RendererStats) -> Unit,
    backend: AngleBackend,
) {
    val backendType = backend.toType()
    // A new render thread is created only when the app or the backend type changes. The old thread
    // is closed by the DisposableEffect below.
    val renderThread = remember(app, backendType) { AngleRenderThread(app, backendType) }

    val frameVersion = remember { mutableLongStateOf(0L) }

    // This is assigned on every recomposition, so the render thread always reads the most recent
    // state.
    renderThread.currentState = state

    // Trigger re-render whenever state changes.
    LaunchedEffect(state) {
        frameVersion.longValue++
        // Without continuous rendering the frame for the new state is rendered after that redraw,
        // so wait for it and draw once more.
        if (!continuousRendering && renderThread.latestFrame != null) {
            awaitRenderFrame(renderThread, frameVersion)
        }
    }

    // Start render thread, stop on dispose.
    DisposableEffect(renderThread) {
        renderThread.start()
        onDispose {
            renderThread.close()
        }
    }

    // Wire up stats callback updates.
    LaunchedEffect(renderThread, onUpdateStats) {
        renderThread.onUpdateStats = onUpdateStats
    }

    // Continuous rendering: trigger frame every vsync.
    LaunchedEffect(continuousRendering) {
        if (!continuousRendering) return@LaunchedEffect
        // While continuous rendering is on, each frame callback bumps frameVersion once, which
        // forces a redraw on every vsync.
        while (isActive) {
            withFrameNanos {
                frameVersion.longValue++
            }
        }
    }

    val textMeasurer = rememberTextMeasurer()
    val scope = rememberCoroutineScope()

    // Key on frameVersion so that updates to it cause this modifier to rebuild
    // (and thus the draw lambda to re-execute).
    key(frameVersion.longValue) {
        Canvas(
            modifier = modifier
                .graphicsLayer()
                .drawWithCache {
                    onDrawBehind {
                        val w = ceil(size.width).toInt()
                        val h = ceil(size.height).toInt()
                        // Rendering is skipped before layout gives a positive size. Without this,
                        // a zero width or height would reach the render thread as its target.
                        if (w <= 0 || h <= 0) return@onDrawBehind
                        renderThread.targetWidth = w
                        renderThread.targetHeight = h
                        // Holding frameLock while reading and drawing latestFrame keeps the render
                        // thread from swapping it out in the middle of the draw.
                        renderThread.frameLock.withLock {
                            val frame = renderThread.latestFrame
                            if (frame == null) {
                                // No frame is available; wake the render thread.
                                scope.launch {
                                    awaitRenderFrame(renderThread, frameVersion)
                                }
                            } else {
                                // Without continuous rendering, a frame of another size (the first
                                // 1x1 frame, or one from before a resize) is followed by one at
                                // this size; wait for it before the acknowledgement below.
                                if (!continuousRendering &&
                                    (frame.width != w.coerceAtMost(8192) || frame.height != h.coerceAtMost(8192))
                                ) {
                                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                        awaitRenderFrame(renderThread, frameVersion)
                                    }
                                }
                                // Skia uses top-origin; OpenGL uses bottom-origin.
                                // Flip the composited EGL texture vertically.
                                drawContext.canvas.nativeCanvas.save()
                                // Translating by the frame height, then scaling y by -1, maps
                                // bitmap row 0 to the bottom edge. For example, with a height of
                                // 480, y=0 lands at 480 and y=480 lands at 0.
                                drawContext.canvas.nativeCanvas.translate(0f, frame.height.toFloat())
                                drawContext.canvas.nativeCanvas.scale(1f, -1f)
                                drawContext.canvas.nativeCanvas.drawImage(frame, 0f, 0f, null)
                                drawContext.canvas.nativeCanvas.restore()
                            }
                        }

                        // Acknowledge the frame to the render thread.
                        renderThread.imageDone.trySend(Unit)

                        if (app is ComposeOverlay<*>) {
                            (app as ComposeOverlay<T>).drawOverlay(state, this, textMeasurer)
                        }
                    }
                },
            contentDescription = "angle-graphic",
        ) {}
    }
}
