package vet.inpulse.app.analysis.ecg.views.morphology

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import vet.inpulse.app.analysis.shared.views.AnalysesEmptyView
import vet.inpulse.app.shared.views.ValueTriggeredRectEffect
import vet.inpulse.krafiks.WaveformScrollState

/**
 * This is the fixed width of the highlight placed around a sample when it is scrolled to.
 */
private val MORPHO_SELECTION_WIDTH = 180.dp

@Composable
private fun BoxScope.KrafiksOverlayContent(
    density: Density,
    indexToScroll: Int?,
    visibleEndPx: State<Float>,
    pixelsPerSample: State<Float>,
    scrollState: WaveformScrollState,
    viewInfo: State<SizeAndDensity>,
    onScrollToIndexPerformed: () -> Unit,
    ecgSignalColor: Color,
    morphologySelectionStart: MutableFloatState,
    morphologySelectionEnd: MutableState<Float?>,
) {
    // The selection rect is remembered against the state holders, not their values. Each call
    // therefore uses the current scale and scroll position. For example, index 100 at 2 px per
    // sample and scroll 50 is centred at x 150.
    ValueTriggeredRectEffect(
        modifier = Modifier
            .fillMaxHeight()
            .width(with(density) { visibleEndPx.value.toDp() }), valueProvider = indexToScroll, selectionRect = remember(
        pixelsPerSample,
        scrollState,
        viewInfo
    ) {
        // Fixed-width rect centred on the sample, relative to the current scroll position
        fun(index: Int) = Rect(
            left = index * pixelsPerSample.value - scrollState.scrollPosition - MORPHO_SELECTION_WIDTH.value / 2,
            top = 0f,
            right = index * pixelsPerSample.value - scrollState.scrollPosition + MORPHO_SELECTION_WIDTH.value / 2,
            bottom = viewInfo.value.heightPx
        )
    }, onScrollRequestCompleted = onScrollToIndexPerformed, color = ecgSignalColor
    )
    // The overlay Canvas shares the trigger's width, so both cover exactly the visible span of the
    // waveform.
    Canvas(
        modifier = Modifier
            .fillMaxHeight()
            .width(with(density) { visibleEndPx.value.toDp() }), onDraw = remember {
        // The lambda is remembered with no keys, so it is built once and reads the states at draw
        // time. The selection redraws from its state values without rebuilding the lambda.
        fun DrawScope.() {
            // A null end means no selection is in progress, so nothing is drawn. The start alone
            // never produces a rectangle.
            if (morphologySelectionEnd.value != null) {
                clipRect {
                    // The width is end minus start, so an end left of the start gives a negative
                    // width. The fallback to zero only satisfies the nullable type, since null was
                    // already excluded above.
                    drawRect(
                        color = Color.Blue.copy(alpha = 0.3f), topLeft = Offset(
                            x = morphologySelectionStart.floatValue, y = 0f
                        ), size = Size(
                            width = (morphologySelectionEnd.value ?: 0f) - morphologySelectionStart.floatValue,
                            height = this.size.height
                        )
                    )
                }
            }
        }
    })
}

@Composable
private fun AnimatedContentScope.AnimatedContentBody(
    goToParallelViewRequest: () -> Unit,
    isVisible: Boolean
) {
    // The empty view offers a route to the parallel view and is shown only when the content is not
    // visible.
    when (isVisible) {
        false -> {
            AnalysesEmptyView(morphologySelectionRequest = goToParallelViewRequest, modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background))
        }

        else -> {
            // Nothing is shown while the content is visible
        }
    }
}
