/*
 * Draws the parallel arrhythmia ruler across the whole box and attaches its gestures. Taps cancel
 * the ruler, and primary or secondary drags place the start point and stretch the end point. All
 * of this goes through the three shared states.
 */
package test.ui.analysis.ecg.charts

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Density
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.views.ParallelArrhythmiaRulerView

@Composable
fun BoxWithConstraintsScope.RulerBoxContent(
    density: Density,
    rulerDragState: MutableState<DragState>,
    rulerStart: MutableState<Offset>,
    rulerEnd: MutableState<Offset>,
) {
    // Both points have y forced to 0, so only their horizontal positions reach the view. The
    // height is the box's maximum height converted to pixels with the given density. The tap,
    // primary-drag and secondary-drag handlers all write the same state objects.
    ParallelArrhythmiaRulerView(
        forwardPoint = rulerStart.value.copy(y = 0f),
        backwardPoint = rulerEnd.value.copy(y = 0f),
        height = with(density) { maxHeight.toPx() },
        2f,
        20f,
        Modifier.fillMaxSize()
            .pointerHoverIcon(PointerIcon.Hand)
            .RulerTapHandler(rulerDragState = rulerDragState)
            .RulerPrimaryDragHandler(rulerStart, rulerEnd, rulerDragState)
            .RulerSecondaryDragHandler(rulerStart, rulerEnd, rulerDragState),
    )
}
