package vet.inpulse.krafiks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.IntOffset
import dev.romainguy.kotlin.math.Float2
import kotlin.math.abs
import kotlin.math.roundToInt

public fun KrafiksChart.drawLabel(textMeasurer: TextMeasurer, canvas: DrawScope, offsetX: Float, offsetY: Float) {
    // A missing or blank label draws nothing and skips text measurement.
    val label = label ?: return
    if (label.label.isBlank()) return
    val textLayoutResult = textMeasurer.measure(label.label)
    // The label's top-left sits at the top of the chart, posY minus the half-height, shifted by
    // the given offsets.
    val yPosition = posY - abs(sizeY)
    canvas.drawText(
        color = label.color.toColor(),
        textLayoutResult = textLayoutResult,
        topLeft = Offset(
            posX + offsetX,
            yPosition + offsetY
        )
    )
}

/**
 * Draws the charts of a [WaveformViewState] in pixel coordinates, moved by the state's scroll
 * positions.
 *
 * On the render thread the background is cleared with [WaveformViewState.backgroundColor], then
 * the state's grid covers the view and each visible [Waveform] draws its own grid, its trace and
 * its GPU markers. On the Compose side ([drawOverlay]) each [Waveform] draws its legends, its
 * Compose markers and its label, and each [ComposeChart] its label; [drawContent] places every
 * [ComposeChart]'s content at the chart's position and size.
 */
open class WaveformApp :
    KrafiksApp<WaveformViewState>(),
    ComposeOverlay<WaveformViewState>,
    ComposableApp<WaveformViewState> {

    /**
     * Camera of the render thread; the Compose side builds its own from the canvas size, so the
     * two threads never share one.
     */
    val camera = Camera(0f, 0f)

    override fun beforeDraw(state: WaveformViewState) {
        val background = state.backgroundColor
        clearColor = ClearColor(
            background.x.toDouble(),
            background.y.toDouble(),
            background.z.toDouble(),
            background.w.toDouble(),
        )
        camera.setView(width.toFloat(), height.toFloat(), state)
    }

    override fun draw(state: WaveformViewState, renderer: Renderer, time: Long) {
        state.grid?.let { grid ->
            // Grids finer than a pixel are not drawn, as in Waveform.drawGrid.
            if (grid.divsXPx >= 1f && grid.divsYPx >= 1f) {
                renderer.drawGrid(
                    x = camera.eye.x,
                    y = camera.eye.y,
                    sizeX = camera.width,
                    sizeY = camera.height,
                    div = grid.divsXPx,
                    thickness = grid.thickness,
                    divColor = grid.colorMinor.toRGBAUInt(),
                    majorColor = grid.colorMajor.toRGBAUInt(),
                    background = 0u,
                    mat = Mat4x4.from(camera.vp),
                )
            }
        }
        for (chart in state.charts) {
            if (chart !is Waveform || !chart.visible) continue
            chart.drawGrid(camera, renderer)
            chart.drawWaveform(camera, renderer)
            chart.drawGlMarkers(renderer, camera)
        }
    }

    override fun drawOverlay(state: WaveformViewState, canvas: DrawScope, textMeasurer: TextMeasurer) {
        val overlayCamera = Camera(0f, 0f).apply { setView(canvas.size.width, canvas.size.height, state) }
        for (chart in state.charts) {
            if (!chart.visible) continue
            when (chart) {
                is Waveform -> {
                    chart.drawLegend(canvas, textMeasurer, overlayCamera)
                    chart.drawComposeMarkers(canvas, overlayCamera)
                    chart.drawLabel(canvas, textMeasurer, overlayCamera)
                }
                is ComposeChart -> chart.drawLabel(textMeasurer, canvas, -overlayCamera.eye.x, -overlayCamera.eye.y)
            }
        }
    }

    @Composable
    override fun drawContent(state: WaveformViewState, scope: BoxWithConstraintsScope) {
        val scrollX = state.horizontalScrollState?.scrollPosition ?: 0
        val scrollY = state.verticalScrollState?.scrollPosition ?: 0
        val density = LocalDensity.current
        for (chart in state.charts) {
            if (chart !is ComposeChart || !chart.visible) continue
            Box(
                Modifier
                    .offset { IntOffset(chart.posX.roundToInt() - scrollX, chart.posY.roundToInt() - scrollY) }
                    .size(with(density) { chart.sizeX.toDp() }, with(density) { chart.sizeY.toDp() })
            ) {
                chart.content(chart)
            }
        }
    }

    /**
     * Pixel camera over a width x height view whose top-left corner is the scroll position. y is
     * flipped so that the top of the view lands at clip y = 1, the top of the frame both the ANGLE
     * view (which flips the GL readback) and the WGPU view show.
     */
    private fun Camera.setView(width: Float, height: Float, state: WaveformViewState) {
        val scrollX = state.horizontalScrollState?.scrollPosition ?: 0
        val scrollY = state.verticalScrollState?.scrollPosition ?: 0
        setPixelOrtho(width, height, Float2(scrollX.toFloat(), scrollY.toFloat()), flipY = true)
    }
}
