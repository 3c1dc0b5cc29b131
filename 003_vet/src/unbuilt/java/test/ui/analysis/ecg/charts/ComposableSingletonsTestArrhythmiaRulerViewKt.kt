/*
 * A test screen that lets the user draw a horizontal ruler by dragging with either the primary or
 * the secondary pointer and shows it with ParallelArrhythmiaRulerView over the whole available
 * area. Three remembered states (drag state, start point, end point) are shared: the pointer
 * handlers write them, a LaunchedEffect keyed on the drag state settles finished or cancelled
 * drags back to Idle, and every change recomposes the ruler view with the new points.
 */
package test.ui.analysis.ecg.charts

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import org.koin.core.Koin
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.onDragPrimary
import vet.inpulse.app.shared.utils.onDragSecondary
import vet.inpulse.app.shared.views.ParallelArrhythmiaRulerView

internal object `ComposableSingletons$TestArrhythmiaRulerViewKt` {
    internal val `lambda$-640164999`: @Composable Koin.() -> Unit = {
        var rulerDragState: DragState by remember {

            // Starting at Idle makes the first run of the effect fall into its empty else branch,
            // so nothing is reset on entry.
            mutableStateOf(DragState.Idle)
        }

        var rulerStart: Offset by remember {
            // Set once per drag to the press position and left unchanged while the pointer moves.
            mutableStateOf(Offset.Zero)
        }

        var rulerEnd: Offset by remember {
            // Starts at the press position and then gains each drag delta, so it always equals the
            // press point plus the total movement, e.g. press at (100, 40) then deltas (+30, 0)
            // and (+20, 5) give (150, 45).
            mutableStateOf(Offset.Zero)
        }

        val density: Density = LocalDensity.current

        // Returns the ruler to idle once a drag finishes; a cancel also clears its points.
        LaunchedEffect(
            key1 = rulerDragState,
            block = {
                when (rulerDragState) {
                    // Reached from a tap or from a cancelled drag on either button; both points go
                    // back to Offset.Zero, so the previous ruler is dropped.
                    DragState.DragCancel -> {
                        rulerDragState = DragState.Idle
                        rulerStart = Offset.Zero
                        rulerEnd = Offset.Zero
                    }

                    DragState.DragEnd -> {
                        // The points are kept, so the finished ruler stays on screen until a tap
                        // or a new drag replaces it; setting Idle restarts the effect once more,
                        // and it then does nothing.
                        rulerDragState = DragState.Idle
                    }

                    else -> {

                    }
                }
            }
        )

        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Each pointerInput block is keyed on Unit, so its handler is set up once and is not
            // restarted on recomposition. The primary and secondary drag handlers write the same
            // three states, so a drag with either button moves the same ruler.
            val rulerViewModifier: Modifier = Modifier
                .fillMaxSize()
                .pointerHoverIcon(PointerIcon.Hand)
                .pointerInput(key1 = Unit, block = {
                    detectTapGestures(
                        onTap = {
                            rulerDragState = DragState.DragCancel
                        }
                    )
                })
                .pointerInput(key1 = Unit, block = {
                    onDragPrimary(
                        onDragStart = {
                            rulerStart = it
                            rulerEnd = it
                            rulerDragState = DragState.DragStart
                        },
                        onDragEnd = {
                            rulerDragState = DragState.DragEnd
                        },
                        onDragCancel = {
                            rulerDragState = DragState.DragCancel
                        },
                        onDrag = {
                            rulerEnd = rulerEnd + it
                            rulerDragState = DragState.Drag
                        }
                    )
                })
                .pointerInput(key1 = Unit, block = {
                    onDragSecondary(
                        onDragStart = {
                            rulerStart = it
                            rulerEnd = it
                            rulerDragState = DragState.DragStart
                        },
                        onDragEnd = {
                            rulerDragState = DragState.DragEnd
                        },
                        onDragCancel = {
                            rulerDragState = DragState.DragCancel
                        },
                        onDrag = {
                            rulerEnd = rulerEnd + it
                            rulerDragState = DragState.Drag
                        }
                    )
                })
            // BoxWithConstraints gives maxHeight in dp; converting it to pixels makes the ruler as
            // tall as the box, e.g. 300 dp at density 2 gives 600f.
            val height: Float = with(density) { maxHeight.toPx() }
            // Both dash heights are fixed floats passed unchanged, not scaled by density as height
            // is.
            val dashHeight: Float = 2f
            val mainDashHeight: Float = 20f

            // Only the horizontal position of the ruler points is kept.
            ParallelArrhythmiaRulerView(
                rulerStart = rulerStart.copy(y = 0f),
                rulerEnd = rulerEnd.copy(y = 0f),
                height = height,
                dashHeight = dashHeight,
                mainDashHeight = mainDashHeight,
                modifier = rulerViewModifier
            )
        }
    }
}
