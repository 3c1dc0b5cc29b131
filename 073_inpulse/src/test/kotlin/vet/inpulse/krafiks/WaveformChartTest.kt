/*
 * Drives a WaveformApp through single frames against a renderer that only records its arguments,
 * then checks the sample ranges, x offsets, transforms, grid, scissor and rectangle calls it
 * received. Every chart from the waveform helper spans 200 px across with value 0 at y 50 px, and
 * frame resizes the view to 200 by 100 before drawing, so the expected numbers below follow from
 * that geometry. Other tests check pieces alone: camera unprojection and matrix inversion, the
 * Compose overlay drawn into a bitmap, and the whole-pixel arithmetic of the scroll state.
 */
package vet.inpulse.krafiks

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float4
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WaveformChartTest {

    /** Records what the chart code hands to a renderer. */
    private class RecordingRenderer : Renderer {
        /**
         * Holds the sample array reference as passed, the index range offset until offset +
         * length, and the x of the first drawn sample; lineMats and lineOptions are filled in the
         * same call, so equal indices belong to the same line.
         */
        val lines = mutableListOf<Triple<FloatArray, IntRange, Float>>()
        val lineMats = mutableListOf<Mat4x4>()
        val lineOptions = mutableListOf<LineOptions>()
        val grids = mutableListOf<List<Float>>()
        val rects = mutableListOf<Rect>()
        /**
         * setScissor appends its rectangle and unsetScissor appends null, so set and release calls
         * stay in one ordered list.
         */
        val scissors = mutableListOf<List<Int>?>()

        override fun drawLines(ys: FloatArray, yOffset: Int, length: Int, xs: FloatArray, xOffset: Int, colors: UIntArray, colorOffset: Int, options: LineOptions, mat: Mat4x4) {}
        override fun drawLinesIncrementalX(ys: FloatArray, offset: Int, length: Int, firstX: Float, colors: UIntArray, colorOffset: Int, options: LineOptions, mat: Mat4x4) {
            lines += Triple(ys, offset until offset + length, firstX)
            lineMats += mat
            lineOptions += options
        }
        override fun drawRects(rects: List<Rect>, mat: Mat4x4) {
            this.rects += rects
        }
        override fun drawFilled(ys: FloatArray, offset: Int, length: Int, firstX: Float, colorMin: UInt, colorMax: UInt, valueMin: Float, valueMax: Float, mat: Mat4x4) {}
        override fun drawGrid(x: Float, y: Float, sizeX: Float, sizeY: Float, div: Float, thickness: Float, divColor: UInt, majorColor: UInt, background: UInt, mat: Mat4x4) {
            grids += listOf(x, y, sizeX, sizeY, div, thickness)
        }
        override fun unsetScissor() {
            scissors += null
        }
        override fun setScissor(x: Int, y: Int, width: Int, height: Int) {
            scissors += listOf(x, y, width, height)
        }
    }

    /** Column-major 4x4 times (x, y, 0, 1). */
    private fun Mat4x4.apply(x: Float, y: Float): Pair<Float, Float> {
        // Indices 0, 1, 4 and 5 hold the upper-left 2x2 block and 12, 13 the translation; z and
        // the last row are ignored and no perspective divide is done. With m[0] = 0.01 and m[12] =
        // -1, x = 200 maps to 1.
        val m = data
        return (m[0] * x + m[4] * y + m[12]) to (m[1] * x + m[5] * y + m[13])
    }

    /**
     * maxSize defaults to the number of values, so the buffer starts exactly full; a smaller
     * maxSize lets later addData calls wrap over the oldest slots, as the wipe test does.
     */
    private fun waveform(vararg values: Float, maxSize: Int = values.size) =
        Waveform(CircularFloatArray(maxSize, false, 1).apply { addData(values) }).apply {
            // Per the first test, value 1 lands at y 0 px and value 0 at y 50 px, so with this
            // negative height larger values go up and one unit spans 50 px.
            setSize(200f, -50f)
            setPosition(0f, 50f)
        }

    private fun frame(app: WaveformApp, state: WaveformViewState, renderer: Renderer) {
        // Resizing to 200 by 100 fixes the pixel view that every expected coordinate in these
        // tests assumes; the draw time passed is 0.
        app.create()
        app.resize(200, 100)
        app.beforeDraw(state)
        app.draw(state, renderer, 0L)
    }

    @Test
    fun `a static chart hands its samples, pixel transform and grid to the renderer`() {
        val chart = waveform(0f, 1f, 2f, 3f, 4f).apply { drawMode = WaveformDrawMode.STATIC }
        val state = WaveformViewState(
            charts = listOf(chart),
            backgroundColor = Float4(0.1f, 0.2f, 0.3f, 1f),
            grid = Grid(Float4(0.5f, 0.5f, 0.5f, 1f), Float4(1f, 0f, 0f, 1f), 10f, 10f, 1f),
        )
        val renderer = RecordingRenderer()
        val app = WaveformApp()

        frame(app, state, renderer)

        assertEquals(KrafiksApp.ClearColor(0.1f.toDouble(), 0.2f.toDouble(), 0.3f.toDouble(), 1.0), app.clearColor)
        // The grid covers the whole 200 by 100 view from its origin, with division 10 and
        // thickness 1 taken from the Grid.
        assertEquals(listOf(listOf(0f, 0f, 200f, 100f, 10f, 1f)), renderer.grids)
        // Sample indices 0 until 4 (first visible index plus a count), x starting at 0.
        val (ys, range, firstX) = renderer.lines.single()
        assertEquals(0 until 4, range)
        assertEquals(0f, firstX)
        // ys is the chart's stored array, so index 4 still holds the fifth sample although the
        // range stops before it.
        assertEquals(4f, ys[4])
        // The chart sets no colour here, so this is the packed line colour it starts with.
        assertEquals(0x000000FFu, renderer.lineOptions.single().color)
        // Sample 2 with value 1 sits at x = 100 px, y = 0 px: the middle of the top edge, clip (0, 1).
        val (cx, cy) = renderer.lineMats.single().apply(2f, 1f)
        assertEquals(0f, cx, 1e-5f)
        assertEquals(1f, cy, 1e-5f)
        // Value 0 is the lane centre (y = 50 px), the middle of the view.
        assertEquals(0f, renderer.lineMats.single().apply(0f, 0f).second, 1e-5f)
    }

    @Test
    fun `wipe mode draws only the samples after the write cursor, past the cursor gap`() {
        // 4 slots, 5 samples: the newest (5) overwrote slot 0, so slots 1..3 hold 2, 3, 4.
        val chart = waveform(1f, 2f, 3f, maxSize = 4).apply {
            // These two writes put 4 into slot 3 and wrap 5 into slot 0, leaving the next write at
            // slot 1.
            data.addData(floatArrayOf(4f, 5f))
            drawMode = WaveformDrawMode.WIPE
        }
        val renderer = RecordingRenderer()

        frame(WaveformApp(), WaveformViewState(listOf(chart), Float4()), renderer)

        val (ys, range, firstX) = renderer.lines.single()
        // The range starts at the slot after the newest sample and firstX equals that slot index,
        // so each sample keeps its slot's x instead of shifting to the left edge.
        assertEquals(1..3, range)
        assertEquals(1f, firstX)
        assertEquals(listOf(2f, 3f, 4f), range.map { ys[it] })
        // Slot 0 holds the newest sample but lies before the cursor gap, so it stays outside the
        // drawn range.
        assertEquals(5f, ys[0])
    }

    @Test
    fun `scroll mode lays the samples out in time order, newest at the last x`() {
        val chart = waveform(1f, 2f, 3f, 4f).apply { drawMode = WaveformDrawMode.SCROLL }
        val renderer = RecordingRenderer()

        frame(WaveformApp(), WaveformViewState(listOf(chart), Float4()), renderer)

        // Nothing has wrapped, so the four samples already sit in time order from slot 0 and
        // drawing starts at x 0.
        val (ys, range, firstX) = renderer.lines.single()
        assertEquals(0f, firstX)
        assertEquals(listOf(1f, 2f, 3f, 4f), range.map { ys[it] })
    }

    @Test
    fun `clipped charts scissor their own band, top-left origin, and release it`() {
        val chart = waveform(0f, 1f, 2f, 3f).apply {
            clipBounds = true
            // Lower half of the 100 px view: centre 75, half height 25.
            setSize(200f, -25f)
            setPosition(0f, 75f)
        }
        val renderer = RecordingRenderer()

        frame(WaveformApp(), WaveformViewState(listOf(chart), Float4()), renderer)

        // The band from y 50 to 100 px becomes a scissor 50 px down from the top, 50 high across
        // the full width; the trailing null shows it is released after the chart is drawn.
        assertEquals(listOf(listOf(0, 50, 200, 50), null), renderer.scissors)
    }

    @Test
    fun `horizontal scroll moves the camera and hidden charts draw nothing`() {
        val scroll = WaveformScrollStateImpl().apply {
            // A max of 1000 leaves room for position 50 to stay as set instead of being clamped.
            max = 1000
            scrollPosition = 50
        }
        val shown = waveform(0f, 1f, 2f, 3f)
        // The hidden chart is built identically, so the single recorded line can only come from
        // the shown one.
        val hidden = waveform(0f, 1f, 2f, 3f).apply { this.visible = false }
        val renderer = RecordingRenderer()

        frame(WaveformApp(), WaveformViewState(listOf(shown, hidden), Float4(), horizontalScrollState = scroll), renderer)

        // Only samples from x = 50 px on are in view: 4 samples over 200 px are 66.7 px apart, so
        // drawing starts at index 1 (0.75 rounded).
        val (_, range, firstX) = renderer.lines.single()
        assertEquals(1f, firstX)
        assertEquals(1, range.first)
        // World x 50 px (index 0.75) is now the left edge.
        assertEquals(-1f, renderer.lineMats.single().apply(0.75f, 0f).first, 1e-5f)
    }

    @Test
    fun `camera unprojects view points back to world pixels after scrolling`() {
        val camera = Camera(0f, 0f).apply { setPixelOrtho(200f, 100f, Float2(50f, 20f), flipY = true) }

        // The (50, 20) offset acts as the view origin in world pixels: view x 0 unprojects to 50
        // and view x -200 to 250, so view and world x run in opposite directions here. isInView
        // accepts x 60 and rejects x 40, which lies left of that offset.
        assertEquals(50f, camera.unproject(Float2(0f, 0f)).x, 1e-4f)
        assertEquals(250f, camera.unproject(Float2(-200f, 0f)).x, 1e-4f)
        assertTrue(camera.isInView(60f, 30f))
        assertTrue(!camera.isInView(40f, 30f))
        // Column-major scale 2 in x and 4 in y with translation (3, 5); multiplying by its inverse
        // must give the identity.
        val m = M4(floatArrayOf(2f, 0f, 0f, 0f, 0f, 4f, 0f, 0f, 0f, 0f, 1f, 0f, 3f, 5f, 0f, 1f))
        val product = (m * m.inverse()).v
        // In a flattened 4x4 the diagonal sits at indices 0, 5, 10 and 15, exactly the multiples
        // of 5 below 16, so those must be 1 and all others 0 within 1e-5.
        assertTrue(product.indices.all { abs(product[it] - if (it % 5 == 0) 1f else 0f) < 1e-5f })
    }

    @Test
    fun `line markers become sample-wide rectangles spanning the lane`() {
        val chart = waveform(0f, 1f, 2f, 3f, 4f).apply {
            gain = 0.5f
            addMarker(Markers(GpuLineMarkerDrawer, listOf(LineMarker(index = 2, thickness = 10f, color = Color.Red))))
        }
        val renderer = RecordingRenderer()

        frame(WaveformApp(), WaveformViewState(listOf(chart), Float4()), renderer)

        // 200 px over 4 sample steps is 50 px a step, so 10 px is 0.2 samples, centred on 2.
        val rect = renderer.rects.single()
        // x 1.9 is index 2 minus half of the 0.2-sample width.
        assertEquals(1.9f, rect.x, 1e-5f)
        assertEquals(0.2f, rect.width, 1e-5f)
        // At gain 1 the lane edges sit at values -1 and 1; at gain 0.5 they move to -2 and 2, so
        // the rectangle starts at -2 and is 4 tall.
        assertEquals(-2f, rect.y)
        assertEquals(4f, rect.height)
        // Color.Red packs as 0xFF0000FF: red in the top byte and full alpha in the lowest.
        assertEquals(0xFF0000FFu, rect.color)
    }

    @Test
    fun `a compose line marker crossing the view with both ends outside it is still drawn`() {
        // The lane is ten times taller than the 100 px view, so the marker runs from far above it
        // to far below it.
        val chart = waveform(0f, 1f, 2f, 3f, 4f).apply {
            // A half height of 500 px centred at 50 px puts the lane edges at -450 and 550 px,
            // both outside the 100 px view.
            setSize(200f, -500f)
            addMarker(Markers(LineMarkerDrawer, listOf(LineMarker(index = 2, thickness = 4f, color = Color.Red))))
        }
        val image = ImageBitmap(200, 100)
        val density = Density(1f)
        // Density 1 makes one dp one pixel, so bitmap coordinates match the chart's 200 by 100
        // layout.
        CanvasDrawScope().draw(density, LayoutDirection.Ltr, Canvas(image), Size(200f, 100f)) {
            val textMeasurer = TextMeasurer(createFontFamilyResolver(), density, LayoutDirection.Ltr)
            WaveformApp().drawOverlay(WaveformViewState(listOf(chart), Float4()), this, textMeasurer)
        }

        // Index 2 of 5 samples over 200 px is x = 100.
        assertEquals(Color.Red, image.toPixelMap()[100, 50])
    }

    @Test
    fun `scroll state moves in whole pixels, keeps the fraction and stops at its bounds`() {
        val scroll = WaveformScrollStateImpl().apply { max = 100 }

        // A negative delta moves forward: -30.4 gives position 30 and keeps 0.4; adding 0.7 makes
        // 1.1, so the position steps to 31 with 0.1 left over.
        scroll.dispatchRawDelta(-30.4f)
        assertEquals(30, scroll.scrollPosition)
        scroll.dispatchRawDelta(-0.7f)
        assertEquals(31, scroll.scrollPosition)
        // Large deltas clamp to the range 0 to max, here 100, in either direction.
        scroll.dispatchRawDelta(-500f)
        assertEquals(100, scroll.scrollPosition)
        scroll.dispatchRawDelta(500f)
        assertEquals(0, scroll.scrollPosition)
    }
}
