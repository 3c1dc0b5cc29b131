/*
 * Draws the ECG bottom bar across the bottom of a surrounding box, but only while the charts view
 * mode is ECG_EXPANDED. Lead-off status, data type, visible leads, gain and speed come from
 * Compose State holders given at construction. Their values are read inside the composable, so a
 * change to any of them recomposes the bar. The bar sends amplitude, speed and gain choices back
 * to the view model through method references.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import vet.inpulse.app.acquisition.ecg.views.components.EcgAcquisitionBottomBarView
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Holds State objects rather than plain values, so each recomposition reads the current value
 * instead of one captured when the object was built.
 */
internal class MonitorAcquisitionBottomBarLambda(
    private val viewModel: MonitorAcquisitionViewModel,
    private val chartsViewModeDelegate: State<MonitorChartsViewMode>,
    private val ecgLeadOffDelegate: State<EcgLeadOff>,
    private val ecgDataTypeDelegate: State<EcgDataType>,
    private val visibleEcgLeadsDelegate: State<Set<EcgLead>>,
    private val expandedEcgGainDelegate: State<EcgGain>,
    private val expandedEcgSpeedDelegate: State<EcgSpeed>
) {

    /**
     * Declared as a BoxScope extension because the modifier below uses align, so it can only be
     * called inside a Box's content.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // Reading the mode here subscribes this composable to it, so switching away from
        // ECG_EXPANDED removes the bar on the next recomposition.
        val chartsViewMode = chartsViewModeDelegate.value

        // The bottom bar is only shown while the ECG chart is expanded.
        if (chartsViewMode == MonitorChartsViewMode.ECG_EXPANDED) {
            // remember(viewModel) keeps the same callback instances across recompositions and
            // makes new ones only when a different view model is passed; isExternalPower is always
            // passed as true.
            EcgAcquisitionBottomBarView(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 16.dp)
                    .height(100.dp)
                    .fillMaxWidth(),
                isExternalPower = true,
                leadOffStatus = ecgLeadOffDelegate.value,
                ecgDataType = ecgDataTypeDelegate.value,
                visibleEcgLeads = visibleEcgLeadsDelegate.value,
                onAmplitudeSelected = remember(viewModel) { viewModel::onAmplitudeSelected },
                ecgGain = expandedEcgGainDelegate.value,
                ecgSpeed = expandedEcgSpeedDelegate.value,
                onSpeedSelected = remember(viewModel) { viewModel::onSpeedSelected },
                onGainSelected = remember(viewModel) { viewModel::onGainSelected }
            )
        }
    }
}
