/*
 * Renders a GLESApp offscreen into a direct pixel buffer and paints that buffer onto a Compose
 * Canvas as a Skia raster image, flipped vertically. A counter advanced on every frame-clock tick
 * keys the Canvas, so each tick recreates and redraws it while continuous rendering is on. Each
 * draw sizes the buffer to the canvas, calls the offscreen GL draw, wraps the buffer's native
 * memory without copying, draws it, then adds any ComposeOverlay and optional FPS text.
 * KrafiksView2 takes its GL from LocalOffscreenGl and uses one buffer; KrafiksView owns a
 * ThreadOffscreenGl and alternates two buffers.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.rememberTextMeasurer
import kotlin.math.ceil
import kotlinx.coroutines.isActive
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jetbrains.skiko.currentNanoTime
import vet.inpulse.glkontext.GlKontext

@Composable
fun <T> KrafiksView2(
   modifier: Modifier,
   app: GLESApp<T>,
   state: T,
   showFps: Boolean,
   fpsViewStartOffset: Float,
   continuousRendering: Boolean
) {
    // A provider of LocalOffscreenGl must sit above this composable, or composition fails with an
    // IllegalStateException.
    val offscreenGl = (LocalOffscreenGl.current ?: error("No OffscreenGl found in composition"))
    var frameCounterInt by remember { mutableLongStateOf(0) }

    // continuousRendering is a key, so toggling it restarts this effect; when false, the counter
    // never advances and no frame-driven redraws happen.
    LaunchedEffect("frames", continuousRendering) {
        if (!continuousRendering) return@LaunchedEffect
        while (isActive) {
            withFrameNanos {
                frameCounterInt += 1
            }
        }
    }

    // The key is a constant, so the app is disposed only when this composable leaves composition,
    // not when a different app is passed.
    DisposableEffect("app") {
        onDispose {
            offscreenGl.dispose(app)
        }
    }

    val bufferHolder = remember { BufferHolder() }
    val measurer = rememberTextMeasurer()
    var tLastFrame by remember { mutableLongStateOf(currentNanoTime()) }

    // Each new counter value recreates the Canvas under a fresh key, which forces a draw on every
    // frame tick.
    key(frameCounterInt) {
        Canvas(modifier, "grafico") {
            /* Skip drawing when the canvas is larger than the max size */
            val w = ceil(size.width).toInt()
            val h = ceil(size.height).toInt()
            // For example, a 5001x100 canvas draws nothing at all for that frame, not even the
            // overlay or FPS text.
            if (w > 5000 || h > 5000) return@Canvas

            val t1 = currentNanoTime()
            bufferHolder.resizeIfNeeded(w, h)
            // resizeIfNeeded has just run, so both the buffer and its image info are expected to
            // be set here.
            val (buffer, info) = bufferHolder.buffer!! to bufferHolder.imageInfo!!
            buffer.clear()

            // The last argument is nanoseconds, as in KrafiksView.
            offscreenGl.draw(app, state, buffer, w, h, currentNanoTime())

            val canvas = drawContext.canvas
            // Wrap the pixel buffer without copying it
            val directBufferAddress = GlKontext.getByteBufferAddress(buffer)
            val bogus = Data.makeEmpty()
            // Skia reads the buffer's native memory in place, so the buffer must stay alive and
            // unchanged while the image exists; the use block below closes the image right after
            // drawing.
            val data = Data.makeWithoutCopy(directBufferAddress, buffer.capacity(), bogus)
            Image.makeRaster(info, data, info.minRowBytes).use {
                // Draw the image flipped vertically
                canvas.save()
                // After scaling y by -1, drawing at y = -h fills the visible area with the rows in
                // reverse order, turning bottom-up rows upright.
                canvas.scale(1f, -1f)
                canvas.nativeCanvas.drawImage(it, 0f, -h.toFloat(), null)
                canvas.restore()
            }

            if (app is ComposeOverlay) {
                app.drawOverlay(state, this, measurer)
            }

            val t2 = currentNanoTime()

            if (showFps) {
                val dt = t2 - t1
                // dtFull spans from the start of the previous draw to the start of this one; on
                // the first draw it spans from when tLastFrame was remembered.
                val dtFull = t1 - tLastFrame
                tLastFrame = t1
                // For example, dtFull = 16,666,667 ns gives 60 FPS, while a 4 ms draw (dt =
                // 4,000,000 ns) gives an FPS max of 250.
                val fps = 1_000_000_000.0 / dtFull
                val fpsMax = 1_000_000_000.0 / dt

                val frameTime = dt / 1_000_000.0

                val fpsString = """
                    FPS: ${fps.toInt()}
                    FPS max: ${fpsMax.toInt()}
                    Frame time: $frameTime ms
                """.trimIndent()

                val res = measurer.measure(fpsString)
                // The text's bottom edge sits 10 px above the canvas bottom, starting
                // fpsViewStartOffset px from the left.
                translate(fpsViewStartOffset, this.size.height - res.size.height - 10f) {
                    res.multiParagraph.paint(drawContext.canvas, Color.Gray)
                }
            }
        }
    }
}

@Composable
fun <T> KrafiksView(
   modifier: Modifier,
   app: GLESApp<T>,
   state: T,
   showFps: Boolean = false,
   fpsViewStartOffset: Float = 10f,
   continuousRendering: Boolean = true,
) {
    // Remembered, so each KrafiksView instance keeps a single GL context for as long as it stays
    // in composition.
    val offscreenGl = remember { ThreadOffscreenGl() }
    var frameId by remember { mutableLongStateOf(0) }
    // Both buffers start at 1x1, so their buffer and image info are non-null before the first
    // draw.
    val buffers = remember { Array(2) { BufferHolder().apply { resizeIfNeeded(1, 1) } } }
    var buf by remember { mutableIntStateOf(0) }

    DisposableEffect("offscreenGl") { // TODO: Different kontexts for different containers??
        // Created at 1x1; the real width and height are passed on every draw call.
        offscreenGl.create(1, 1)
        onDispose {
            offscreenGl.dispose(app)
        }
    }

    LaunchedEffect("frames", continuousRendering) {
        if (!continuousRendering) return@LaunchedEffect
        while (isActive) {
            withFrameNanos {
                frameId += 1
            }
        }
    }

    val measurer = rememberTextMeasurer()
    var tLastFrame by remember { mutableLongStateOf(currentNanoTime()) }

    key(frameId) {
        Canvas(modifier, "graphic") {
            val w = ceil(size.width).toInt()
            val h = ceil(size.height).toInt()

            val t1 = currentNanoTime()
            val currentBuffer = buffers[buf]
            currentBuffer.resizeIfNeeded(w, h)
            val buffer = currentBuffer.buffer!!
            offscreenGl.draw(app, state, buffer, w, h, currentNanoTime())

            // For example, with buf = 0 this frame renders into buffer 0, then buf becomes 1 and
            // buffer 1, filled on the previous frame, is shown; the next frame swaps the roles.
            buf = (buf + 1) % buffers.size

            // Show the other buffer while the current one is being rendered into
            val nextBuffer = buffers[buf]
            val canvas = drawContext.canvas
            val nextData = nextBuffer.buffer!!
            val info = nextBuffer.imageInfo!!
            val directBufferAddress = GlKontext.getByteBufferAddress(nextData)
            val bogus = Data.makeEmpty()
            val data = Data.makeWithoutCopy(directBufferAddress, nextData.capacity(), bogus)
            Image.makeRaster(info, data, info.minRowBytes).use {
                // Draw the image flipped vertically
                canvas.save()
                canvas.scale(1f, -1f)
                // h comes from the current canvas size, while the image comes from the other
                // buffer, which was sized on an earlier frame.
                canvas.nativeCanvas.drawImage(it, 0f, -h.toFloat(), null)
                canvas.restore()
            }

            if (app is ComposeOverlay) {
                app.drawOverlay(state, this, measurer)
            }

            val t2 = currentNanoTime()

            if (showFps) {
                val dt = t2 - t1
                val dtFull = t1 - tLastFrame
                tLastFrame = t1
                val fps = 1_000_000_000.0 / dtFull
                val fpsMax = 1_000_000_000.0 / dt

                val frameTime = dt / 1_000_000.0

                val fpsString = """
                    FPS: ${fps.toInt()}
                    FPS max: ${fpsMax.toInt()}
                    Frame time: $frameTime ms
                """.trimIndent()

                val res = measurer.measure(fpsString)
                translate(fpsViewStartOffset, this.size.height - res.size.height - 10f) {
                    res.multiParagraph.paint(drawContext.canvas, Color.Gray)
                }
            }
        }
    }
}
