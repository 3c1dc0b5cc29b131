/*
 * Lays out a top-aligned row of floating buttons for NIBP acquisition. The first button shows the
 * countdown to the next automatic measurement and opens the settings dialog when tapped. Outside
 * picture-in-picture, a second button asks the view model for a measurement. State holders are
 * captured at construction and their values are read inside invoke, so the row recomposes when
 * they change while the instance itself stays fixed.
 */
package vet.inpulse.app.acquisition.nibp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.time.Duration
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.acquisition.nibp.views.components.RequestMeasurementFab
import vet.inpulse.app.acquisition.nibp.views.components.TimeToNextMeasurementFab

internal class NibpAcquisitionScreenRowContent(
    private val isInPiPMode: Boolean,
    private val viewModel: NibpAcquisitionViewModel,
    private val isAutomaticMode: State<Boolean>,
    private val timeToNextNibpMeasurement: State<Duration>,
    private val nextMeasurementFabContainerColor: State<Color>,
    private val nextMeasurementFabContentColor: State<Color>,
    private val isShowingSettingsDialog: MutableState<Boolean>,
    private val isPerformingNibpProcedure: State<Boolean>
) {
    /**
     * As an invoke operator, the instance can be called like a composable function from a parent's
     * content block.
     */
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The keyless remember keeps one lambda across recompositions; this is enough because
            // it writes to the captured MutableState object itself.
            TimeToNextMeasurementFab(
                isAutomaticNibpMeasurement = isAutomaticMode.value,
                timeToNextNibpMeasurement = timeToNextNibpMeasurement.value,
                containerColor = nextMeasurementFabContainerColor.value,
                contentColor = nextMeasurementFabContentColor.value,
                onClick = remember {
                    {
                        isShowingSettingsDialog.value = true
                    }
                },
            )

            // The manual measurement button is hidden in picture-in-picture mode
            if (!isInPiPMode) {
                // A tap calls performNibpMeasurement and a long press calls
                // performSingleNibpMeasurement; keying remember on viewModel rebuilds both lambdas
                // when a different view model is passed.
                RequestMeasurementFab(
                    isPerformingNibpProcedure = isPerformingNibpProcedure.value,
                    onClick = remember(viewModel) {
                        { viewModel.performNibpMeasurement() }
                    },
                    onLongClick = remember(viewModel) {
                        { viewModel.performSingleNibpMeasurement() }
                    },
                )
            }
        }
    }
}
