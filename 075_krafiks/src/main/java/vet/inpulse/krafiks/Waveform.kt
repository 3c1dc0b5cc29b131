/*
 * Draws one stream of float samples from a CircularFloatArray into a chart box, as a line or a
 * filled shape, through a Camera and a Renderer, and draws its legends, label, markers and grid. A
 * sample's index becomes its x position and its value becomes its y position through modelMatrix,
 * and each draw mode decides which part of the buffer is shown and in what order. The legend pass
 * must run before drawWaveform when legends are set: it writes graphOffsetX and graphOffsetY, and
 * drawWaveform, the grid and the model matrix all shrink the plot area by those offsets. Markers
 * are split between a GL stage (drawGlMarkers) and a Compose stage (drawComposeMarkers), so both
 * must be called for every marker to appear.
 */
package vet.inpulse.krafiks

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Chart bound to the given buffer, which it reads on every draw; capacity is data.maxSize, and
 * index maxSize - 1 lands on the right edge of the plot area.
 */
class Waveform(
    val data: CircularFloatArray
): KrafiksChart {
    /**
     * Builds its own buffer from the initial size and growth factor instead of taking one from the
     * caller.
     */
    constructor(
        initialDataSize: Int = 10000,
        growthFactor: Int = 2,
    ): this(CircularFloatArray(initialDataSize, true, growthFactor))

    override var posX = 0f

    override var posY = 0f

    /**
     * sizeX is the full width from posX, while sizeY acts as a half-height: bounds, legends and
     * grid span posY - sizeY to posY + sizeY.
     */
    override var sizeX = 0f

    override var sizeY = 0f

    /**
     * Only stores the values; modelMatrix is a getter, so the next draw picks them up with nothing
     * else to refresh.
     */
    override fun setPosition(x: Float, y: Float) {
        posX = x
        posY = y
    }

    override fun setSize(width: Float, height: Float) {
        sizeX = width
        sizeY = height
    }

    override var visible: Boolean = true

    /**
     * When true, drawWaveform clips the trace to the graph's vertical extent with a scissor and
     * removes it afterwards.
     */
    var clipBounds: Boolean = false

    /**
     * Minimum value for the waveform (bottom of the graph).
     */
    var valueMin: Float = 0f

    /**
     * Color for the minimum value of the waveform.
     */
    var colorMin: Float4 = Float4(0f, 0f, 0f, 1f)

    /**
     * Maximum value for the waveform (top of the graph).
     */
    var valueMax: Float = 1f

    /**
     * Color for the maximum value of the waveform.
     */
    var colorMax: Float4 = Float4(0f, 0f, 0f, 1f)

    /**
     * Thickness of the waveform line in pixels.
     */
    var thickness: Float = 2f

    /**
     * Whether the waveform should be drawn as a filled shape.
     * If false, only the outline is drawn.
     */
    var filled: Boolean = false

    /**
     * Vertical gain/scaling applied to the waveform's amplitude.
     */
    var gain: Float = 1f

    /**
     * Grid configuration for this waveform.
     */
    var grid: Grid? = null

    /**
     * Drawing mode for the waveform.
     */
    var drawMode: WaveformDrawMode = WaveformDrawMode.WIPE

    /**
     * In WIPE mode, the number of samples left undrawn starting at the second buffer range; if
     * that range is shorter than this, the gap continues into the start of the first range.
     */
    var cursorSize: Int = 0

    /**
     * Added to the model translation only, so it moves the trace up or down without moving the
     * grid, bounds or legends.
     */
    var dataOffsetY: Float = 0f

    override var label: WaveformLabel? = null

    /**
     * Legend for the X-axis.
     */
    var legendX: WaveformLegend? = null

    /**
     * Legend for the Y-axis.
     */
    var legendY: WaveformLegend? = null

    /**
     * Each entry's drawer type decides whether the GL stage or the Compose stage draws it.
     */
    var markers: MutableList<Markers<Any>> = mutableListOf()

    /**
     * Null until drawLegendY or drawLegendX runs; while a legend exists and its offset is still
     * null, drawWaveform draws nothing.
     */
    var graphOffsetX: Float? = null
        private set
    var graphOffsetY: Float? = null
        private set

    var debugBounds: Boolean = false

    var debugLegend: Boolean = false

    /**
     * Maps (index, value) to world space: x = posX + graphOffsetX + index * plotWidth / (maxSize -
     * 1), and y = posY - graphOffsetY / 2 + dataOffsetY - value * |plotHalfHeight| * |gain|.
     * Example: sizeX 1000, no legend offsets, maxSize 1001 gives an x scale of 1, so index 250
     * sits at posX + 250. valueMin and valueMax do not enter this matrix; they only steer color.
     */
    val modelMatrix: Mat4 get() = translationAndScale(
        x = posX + (graphOffsetX ?: 0f),
        y = posY - (graphOffsetY ?: 0f) / 2f + dataOffsetY,
        xs = (sizeX - (graphOffsetX ?: 0f)) / (data.maxSize - 1),
        ys = -abs(sizeY - (graphOffsetY ?: 0f)) * abs(gain)
    )

    /**
     * Stores any marker type as Markers<Any>; the drawers are cast again when they are drawn.
     */
    @Suppress("UNCHECKED_CAST")
    fun addMarker(m: Markers<*>) {
        markers.add(m as Markers<Any>)
    }

    fun clearMarkers() {
        markers.clear()
    }

    /**
     * The box covers the whole waveform, legend area included, so a waveform stays in view while
     * only its legend is visible.
     */
    fun isInView(camera: Camera): Boolean {
        val boundingBox = Rect(
            left = posX,
            top = posY - sizeY,
            right = posX + sizeX,
            bottom = posY + sizeY,
        )
        return isInView(camera, boundingBox)
    }

    /**
     * Unprojects screen x = 0 to world x and turns it into a sample index: (worldX - plotLeft) *
     * (maxSize - 1) / plotWidth, rounded and clamped to at least 0. Example: plot left 100, plot
     * width 500, maxSize 1001 gives 2 indices per unit, so world x 150 becomes index 100.
     */
    fun firstVisibleX(camera: Camera): Int {
        val xSpan = data.maxSize - 1
        val graphSizeX = sizeX - (graphOffsetX ?: 0f)
        val graphX = posX + (graphOffsetX ?: 0f)
        val firstXPx = camera.unproject(Float2(x = 0f, y = 0f)).x
        val ix = xSpan / graphSizeX
        return ((firstXPx - graphX) * ix).roundToInt().coerceAtLeast(0)
    }

    /**
     * Same mapping as firstVisibleX, starting from the point unprojected at x = -camera.width and
     * clamped to at most maxSize - 1.
     */
    fun lastVisibleX(camera: Camera): Int {
        val xSpan = data.maxSize - 1
        val graphSizeX = sizeX - (graphOffsetX ?: 0f)
        val graphX = posX + (graphOffsetX ?: 0f)
        val lastXPx = camera.unproject(Float2(x = -camera.width, y = 0f)).x
        val ix = xSpan / graphSizeX
        return ((lastXPx - graphX) * ix).roundToInt().coerceAtMost(xSpan)
    }

    /**
     * Draws nothing when the waveform is hidden, a legend has not been measured yet, the buffer
     * has fewer than two slots, the box is out of view, or fewer than three indices are visible.
     */
    fun drawWaveform(
        camera: Camera,
        renderer: Renderer,
    ) {
        if (!visible) return
        // A legend is set but drawLegend has not yet produced the offset, so the plot area is
        // still unknown.
        if (legendY != null && graphOffsetX == null) return // draw legend first
        if (legendX != null && graphOffsetY == null) return // draw legend first
        val xSpan = data.maxSize - 1

        // With maxSize below 2, the x scale in modelMatrix would divide by zero.
        if (xSpan < 1) return
        if (!isInView(camera)) return

        val graphSizeX = sizeX - (graphOffsetX ?: 0f)
        val graphSizeY = sizeY - (graphOffsetY ?: 0f)
        val graphX = posX + (graphOffsetX ?: 0f)
        val graphY = posY - (graphOffsetY ?: 0f) / 2f

        val firstXPx = camera.unproject(Float2(x = 0f, y = 0f)).x
        val lastXPx = camera.unproject(Float2(x = -camera.width, y = 0f)).x
        val ix = xSpan / graphSizeX
        // Same index math as firstVisibleX and lastVisibleX, repeated here so the plot-area values
        // are computed once.
        val firstXIndex = ((firstXPx - graphX) * ix).roundToInt().coerceAtLeast(0)
        val lastXIndex = ((lastXPx - graphX) * ix).roundToInt().coerceAtMost(xSpan)

        if (lastXIndex - firstXIndex < 2) return

        // Outlines the plot area in blue, using only the camera's view-projection because the
        // corners are already in world coordinates.
        if (debugBounds) {
            renderer.drawLines(
                ys = floatArrayOf(graphY - graphSizeY, graphY - graphSizeY, graphY + graphSizeY, graphY + graphSizeY, graphY - graphSizeY),
                xs = floatArrayOf(graphX, graphX + graphSizeX, graphX + graphSizeX, graphX, graphX),
                options = LineOptions(color = Float4(0f, 0f, 1f, 1f).toRGBAUInt()),
                mat = Mat4x4.from(camera.vp),
            )
        }

        if (clipBounds) {
            // Distance in pixels from the bottom of the view up to the plot's lower edge (graphY +
            // half-height, made relative to camera.eye.y).
            val scissorY = camera.height - graphY - abs(graphSizeY) + camera.eye.y
            val scissorMaxY = scissorY + abs(graphSizeY) * 2f
            // Height is clamped to the plot height and the view height, so a plot partly below the
            // view gets a shorter scissor.
            val scissorHeight = scissorMaxY.coerceIn(0f..abs(graphSizeY) * 2f).coerceAtMost(camera.height)
            // The renderer takes the rectangle from the top edge, so the bottom-up scissorY is
            // turned back into the distance from the top of the view.
            val scissorHeightPx = scissorHeight.roundToInt().coerceAtLeast(0)
            // Example: view height 800, eye.y 0, graphY 400, half-height 100 gives scissorY 300
            // and height 200, so the rectangle starts 300 px from the top, which is graphY - 100.
            renderer.setScissor(
                0,
                (camera.height - scissorY.coerceAtLeast(0f)).roundToInt() - scissorHeightPx,
                camera.width.roundToInt(),
                scissorHeightPx
            )
        }

        // Each mode receives the same matrix and index window; the modes differ only in which
        // samples land at which x.
        when (drawMode) {
            WaveformDrawMode.WIPE -> drawWipeMode(camera, renderer, modelMatrix, firstXIndex, lastXIndex)
            WaveformDrawMode.SCROLL -> drawScrollMode(camera, renderer, modelMatrix, firstXIndex, lastXIndex)
            WaveformDrawMode.STATIC -> drawStaticMode(camera, renderer, modelMatrix, firstXIndex, lastXIndex)
        }

        // Clears the scissor so legends, markers and later charts are not clipped.
        if (clipBounds) {
            renderer.unsetScissor()
        }
    }

    /**
     * Draws the samples ys[offset until offset + length] as one joined line whose first sample
     * sits at x = firstX (or as a filled shape when [filled]), through the camera and [model].
     * Between [valueMin] and [valueMax] the color goes from [colorMin] to [colorMax].
     */
    private fun drawRun(camera: Camera, renderer: Renderer, model: Mat4, ys: FloatArray, offset: Int, length: Int, firstX: Float) {
        if (length < 2) return
        // Combines view-projection with the model so the renderer can take raw index and value
        // pairs.
        val mat = Mat4x4.from(camera.vp * model)
        // The filled path returns early, so thickness and per-point colors apply only to the line.
        if (filled) {
            renderer.drawFilled(
                ys, offset, length, firstX,
                colorMin.toRGBAUInt(), colorMax.toRGBAUInt(), valueMin, valueMax, mat
            )
            return
        }
        val options = LineOptions(
            cap = true,
            joined = true,
            colorPerPoint = colorMin != colorMax,
            thickness = thickness,
            color = colorMax.toRGBAUInt(),
        )
        val colors = if (options.colorPerPoint) {
            // t is the sample's position between valueMin and valueMax, clamped to 0..1. Example:
            // min 0, max 2, sample 0.5 gives t 0.25, a color a quarter of the way from colorMin to
            // colorMax.
            UIntArray(length) { i ->
                val t = ((ys[offset + i] - valueMin) / (valueMax - valueMin)).coerceIn(0f, 1f)
                (colorMin + (colorMax - colorMin) * t).toRGBAUInt()
            }
        } else UIntArray(0)
        renderer.drawLinesIncrementalX(ys, offset, length, firstX, colors, 0, options, mat)
    }

    /**
     * Draws each of the callback's two ranges of d at its own storage index, so x follows buffer
     * position and new data overwrites old data in place. Example: cursorSize 10 and a second
     * range of 4 samples: that range is not drawn and the first 6 samples of the first range are
     * skipped, leaving a 10-sample gap.
     */
    fun drawWipeMode(
        camera: Camera,
        renderer: Renderer,
        model: Mat4,
        firstX: Int,
        lastX: Int,
    ) {
        data.data { d, fo, fl, so, sl ->
            if (fl > 2) {
                // The part of the cursor gap that the second range cannot hold is taken from the
                // start of the first range.
                val firstFirst = if (sl > 0) (cursorSize - sl).coerceAtLeast(0) else 0
                val start = (fo + firstFirst).coerceAtLeast(firstX)
                val end = (fo + fl - 1).coerceAtMost(lastX)
                drawRun(camera, renderer, model, d, start, end - start + 1, start.toFloat())
            }
            // The second range is drawn only when it is longer than the gap, starting cursorSize
            // samples in.
            if (sl > 2 && sl > cursorSize) {
                val start = (so + cursorSize).coerceAtLeast(firstX)
                val end = (so + sl - 1).coerceAtMost(lastX)
                drawRun(camera, renderer, model, d, start, end - start + 1, start.toFloat())
            }
        }
    }

    /**
     * Copies the visible window into a new array laid out from low to high x: the second range in
     * order, followed by the first range, ending at x = total - 1. Example: first range of 3 and
     * second range of 2 put the second range at x 0 and 1 and the first range at x 2 through 4.
     */
    fun drawScrollMode(
        camera: Camera,
        renderer: Renderer,
        model: Mat4,
        firstX: Int,
        lastX: Int,
    ) {
        data.data { d, fo, fl, so, sl ->
            val totalPoints = fl + sl
            if (totalPoints < 2) return@data
            // The visible x range, laid out from low to high x for the renderer.
            val first = firstX.coerceAtLeast(0)
            val last = lastX.coerceAtMost(totalPoints - 1)
            if (last - first < 1) return@data
            val ys = FloatArray(last - first + 1)
            for (i in 0 until totalPoints) {
                // i walks backwards from the end of the first range and then from the end of the
                // second range, and xi mirrors it, so i = 0 lands at the rightmost x.
                val xi = totalPoints - i - 1
                if (xi !in first..last) continue

                val y = if (i < fl) {
                    val offset = fo + fl - i - 1
                    d[offset]
                } else {
                    if (sl <= 0) break
                    val offset = so + sl - (i - fl) - 1
                    d[offset]
                }
                ys[xi - first] = y
            }
            // The copy starts at x = first, so only the visible slice is sent to the renderer.
            drawRun(camera, renderer, model, ys, 0, ys.size, first.toFloat())
        }
    }

    private fun handleFromData(circularFloatArray: CircularFloatArray): Int {
        var result = circularFloatArray.persistentHandle
        result = 31 * result + circularFloatArray.totalData
        return result
    }

    /**
     * Reads storage directly at index positions, without the two-range split, so x always equals
     * the storage index.
     */
    fun drawStaticMode(
        camera: Camera,
        renderer: Renderer,
        model: Mat4,
        firstX: Int,
        lastX: Int,
        ) {
        drawRun(camera, renderer, model, data.storage, firstX, lastX - firstX, firstX.toFloat())
    }

    /**
     * Renders the waveform's legends.
     *
     * @param scope Compose DrawScope
     * @param textMeasurer Compose TextMeasurer
     * @param camera current camera
     */
    fun drawLegend(scope: DrawScope, textMeasurer: TextMeasurer, camera: Camera) {
        // Draws the X legend before the Y legend; together they set the offsets that drawWaveform
        // waits for.
        if (scope.size.width <= 0f) return
        if (scope.size.height <= 0f) return

        drawLegendX(scope, textMeasurer, camera)
        drawLegendY(scope, textMeasurer, camera)
    }


    /**
     * Places the labels evenly from posY - sizeY to posY + sizeY, left-aligned at posX and
     * centered on their y. Example: 5 labels with sizeY 100 land at offsets -100, -50, 0, 50 and
     * 100. The widest label becomes graphOffsetX, which pushes the plot to the right.
     */
    fun drawLegendY(scope: DrawScope, textMeasurer: TextMeasurer, camera: Camera) {
        if (scope.size.width <= 0f) return
        if (scope.size.height <= 0f) return

        val legendY = this.legendY ?: return

        if (legendY.legend.isEmpty()) {
            // With no labels the offset becomes 0, so drawWaveform is no longer blocked.
            graphOffsetX = 0f
            return
        }
        var newGraphOffsetX = 0f
        // A single label gets step 0 and sits at the top edge, which avoids a division by zero.
        val step = if (legendY.legend.size == 1) 0f else (sizeY * 2) / (legendY.legend.size - 1)
        for ((legendIndex, legend) in legendY.legend.withIndex()) {
            val x = posX
            val y = (posY - sizeY) + legendIndex * step
            with(scope) {
                drawContext.canvas.let { canvas ->
                    val textStyle = legendY.textStyle ?: TextStyle.Default
                    val textLayoutResult = textMeasurer.measure(
                        text = legend,
                        style = textStyle,
                        maxLines = 1
                    )
                    val textRect = Rect(
                        left = x,
                        top = y - textLayoutResult.size.height / 2f,
                        right = x + textLayoutResult.size.width,
                        bottom = y + textLayoutResult.size.height - textLayoutResult.size.height / 2f,
                    )
                    // Off-screen labels are not painted but are still measured, so their widths
                    // still count toward the offset.
                    if (!isInView(camera, textRect)) {
                        // nop
                    } else try {
                        canvas.save()
                        // Subtracting the camera eye turns the world position into the canvas's
                        // view position.
                        canvas.translate(
                            dx = textRect.left - camera.eye.x,
                            dy = textRect.top - camera.eye.y
                        )

                        if (debugLegend) {
                            val paint = Paint()
                            paint.color = Color.Cyan
                            canvas.drawRect(textRect, paint)
                        }

                        textLayoutResult.multiParagraph.paint(
                            canvas = canvas,
                            drawStyle = legendY.textStyle?.drawStyle ?: Fill,
                        )

                    } finally {
                        // Restoring in finally keeps the canvas save and restore calls balanced
                        // even if painting throws.
                        canvas.restore()
                    }
                    if (textRect.right - textRect.left > newGraphOffsetX)
                        newGraphOffsetX = textRect.right - textRect.left
                }
            }
        }
        graphOffsetX = newGraphOffsetX
    }

    /**
     * Spreads the labels evenly from posX to posX + sizeX along the bottom edge (posY + sizeY),
     * centered on their y; whenever legendX is set and the scope has a size, it leaves
     * graphOffsetY non-null.
     */
    fun drawLegendX(scope: DrawScope, textMeasurer: TextMeasurer, camera: Camera) {
        if (scope.size.width <= 0f) return
        if (scope.size.height <= 0f) return

        val legendX = this.legendX ?: return

        if (legendX.legend.isEmpty()) {
            graphOffsetY = 0f
            return
        }
        var newGraphOffsetY = 0f
        // A single label gets step 0 and sits at posX.
        val step = if (legendX.legend.size > 1) sizeX / (legendX.legend.size - 1) else 0f
        for ((legendIndex, legend) in legendX.legend.withIndex()) {
            val x = posX + legendIndex * step
            val y = posY + sizeY
            with(scope) {
                drawContext.canvas.let { canvas ->
                    val textStyle = legendX.textStyle ?: TextStyle.Default
                    val textLayoutResult = textMeasurer.measure(
                        text = legend,
                        style = textStyle,
                        maxLines = 1
                    )
                    val textRect = Rect(
                        left = x - textLayoutResult.size.width / 2f,
                        top = y - textLayoutResult.size.height / 2f,
                        right = x + textLayoutResult.size.width,
                        bottom = y + textLayoutResult.size.height,
                    )
                    if (!isInView(camera, textRect)) {
                        // nop
                    } else try {
                        canvas.save()
                        canvas.translate(
                            dx = textRect.left - camera.eye.x,
                            dy = textRect.top - camera.eye.y
                        )

                        textLayoutResult.multiParagraph.paint(
                            canvas = canvas,
                            drawStyle = legendX.textStyle?.drawStyle ?: Fill,
                        )

                    } finally {
                        canvas.restore()
                    }
                    if (textRect.bottom - textRect.top > newGraphOffsetY)
                        newGraphOffsetY = textRect.bottom - textRect.top
                }
            }
        }
        graphOffsetY = 0f
    }

    /**
     * World y of a stored sample, including gain and dataOffsetY; index must be within storage.
     */
    fun indexToY(index: Int): Float {
        return (modelMatrix * Float4(index.toFloat(), data.storage[index], 0f, 1f)).y
    }
    /**
     * World x of an index; the sample value does not affect it.
     */
    fun indexToX(index: Int): Float {
        return (modelMatrix * Float4(index.toFloat(), 0f, 0f, 1f)).x
    }

    /**
     * Returns the rectangle from index startX to endX covering the full graph height. Its top is
     * made relative to camera.eye.y and its x comes straight from indexToX. Example: posY 300,
     * sizeY 100, no offset and eye.y 0 give a top of 200 and a height of 200.
     */
    fun indexArea(startX: Int, endX: Int, camera: Camera): Pair<Offset, Size> {
        val x1 = indexToX(startX)
        val x2 = indexToX(endX)
        val graphSizeY = abs(sizeY) * 2 - (graphOffsetY ?: 0f)
        val graphY = posY - (graphOffsetY ?: 0f)

        return Offset(x1, graphY - graphSizeY / 2f - camera.eye.y) to Size(x2 - x1, graphSizeY)
    }

    /**
     * Draws waveform markers (GL stage).
     *
     * Only GlDrawer-based markers are rendered here, using the provided renderer.
     */
    fun drawGlMarkers(renderer: Renderer, camera: Camera) {
        markers.forEach { mList ->
            when (val d = mList.drawer) {
                is MarkerDrawer.GlDrawer<*> ->
                    (d as MarkerDrawer.GlDrawer<Any?>).drawMarkers(renderer, this, mList.markers, camera)
                is MarkerDrawer.ComposeDrawer -> {
                    // Compose drawers are rendered in the DrawScope API, ignore here
                }
            }
        }
    }

    /**
     * Draws waveform markers using Compose DrawScope.
     *
     * Only ComposeDrawer-based markers are rendered here.
     */
    fun drawComposeMarkers(drawScope: DrawScope, camera: Camera) {
        markers.forEach { mList ->
            when (val d = mList.drawer) {
                is MarkerDrawer.ComposeDrawer -> {
                    d.drawMarkers(drawScope, this, mList.markers, camera)
                }
                is MarkerDrawer.GlDrawer<*> -> {
                    // GL drawers are rendered in the GL stage, ignore here
                }
            }
        }
    }

    /**
     * Draws the label text anchored to the top-left of the waveform box (posX, posY - sizeY) plus
     * the label's own offsets; null or blank labels are skipped.
     */
    fun drawLabel(scope: DrawScope, textMeasurer: TextMeasurer, camera: Camera) {
        if (scope.size.width <= 0f) return
        if (scope.size.height <= 0f) return

        val label = this.label ?: return
        if (label.label.isBlank()) return

        val x = posX + label.topLeftOffsetX
        val y = (posY - sizeY) - camera.eye.y + label.topLeftOffsetY

        with(scope) {
            drawContext.canvas.let { canvas ->
                val textStyle = label.textStyle ?: TextStyle.Default
                val textLayoutResult = textMeasurer.measure(
                    text = label.label,
                    style = textStyle,
                    maxLines = 1
                )
                val textRect = Rect(
                    left = x,
                    top = y,
                    right = x + textLayoutResult.size.width,
                    bottom = y + textLayoutResult.size.height
                )
                if (!isInView(camera, textRect)) {
                    // nop
                } else try {
                    canvas.save()
                    canvas.translate(
                        dx = textRect.left,
                        dy = textRect.top
                    )

                    textLayoutResult.multiParagraph.paint(
                        canvas = canvas,
                        drawStyle = label.textStyle?.drawStyle ?: Fill,
                    )
                } finally {
                    canvas.restore()
                }
            }
        }
    }

    /**
     * Draws the grid for this waveform.
     *
     * @param camera Current camera
     * @param lineRenderer Line renderer for drawing grid lines
     */
    fun drawGrid(camera: Camera, lineRenderer: Renderer) {
        val grid = this.grid ?: return
        // Divisions under 1 px are skipped, which would otherwise mean at least one line per
        // pixel.
        if (grid.divsXPx < 1f) return
        if (grid.divsYPx < 1f) return

        // Uses the same plot area as drawWaveform, so the grid lines up with the trace and ignores
        // dataOffsetY and gain.
        val graphSizeX = sizeX - (graphOffsetX ?: 0f)
        val graphSizeY = abs(sizeY) - (graphOffsetY ?: 0f)
        val graphX = posX + (graphOffsetX ?: 0f)
        val graphY = posY - (graphOffsetY ?: 0f) / 2f

        lineRenderer.drawGrid(
            x = graphX,
            y = graphY - graphSizeY,
            sizeX = graphSizeX,
            sizeY = graphSizeY * 2,
            div = grid.divsXPx,
            thickness = grid.thickness,
            divColor = grid.colorMinor.toRGBAUInt(),
            majorColor = grid.colorMajor.toRGBAUInt(),
            background = 0u,
            mat = Mat4x4.from(camera.vp)
        )

    }
}
