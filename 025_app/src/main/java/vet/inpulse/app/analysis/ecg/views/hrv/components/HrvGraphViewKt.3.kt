package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.util.HoverableElementAreaScope
import io.github.koalaplot.core.xygraph.Point
import vet.inpulse.app.utils.customHoverIcon

@Composable
private fun DraggableHorizontalLineSymbol(
    canDrag: Boolean,
    dragState: MutableState<Boolean>,
    accumulatedDragY: MutableState<Float>,
    currentYValue: MutableState<Int>,
    initialDragY: MutableState<Float?>,
    xYGraphScope: HoverableElementAreaScope,
    point: Point
) {
    val size = 10.dp
    // Transparent fill with no outline draws nothing, so this symbol only serves as a hover and
    // drag target. takeIf drops the whole chain when dragging is off, including the full width,
    // 20.dp height and hover icon, not just the pointer handler.
    Symbol(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(20.dp)
                .customHoverIcon(
                    color = MaterialTheme.colorScheme.onSurface
                ).takeIf { canDrag }
                ?.let { modifier ->
                    modifier.pointerInput(
                        key1 = Unit,
                        block =
                            remember(canDrag) {
                                // Only reached when canDrag is true, so canDrag passed here is
                                // always true. The block is remembered per canDrag value.
                                DraggableHorizontalLinePointerBlock(
                                    canDrag = canDrag,
                                    dragState = dragState,
                                    accumulatedDragY = accumulatedDragY,
                                    currentYValue = currentYValue,
                                    initialDragY = initialDragY
                                )
                            }
                    )
                }
                // When dragging is disabled the symbol falls back to a plain modifier
                ?: Modifier,
        fillBrush = SolidColor(Color.Transparent),
        size = size,
        outlineBrush = null
    )
}
