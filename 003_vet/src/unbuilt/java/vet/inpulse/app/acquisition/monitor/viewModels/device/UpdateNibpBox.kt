/*
 * Writes one NIBP update into nibpBoxState: both results, countdown text, mode, device state and
 * rounded pressure, keeping all other fields.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlin.math.roundToInt
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.core.acquisition.modules.NibpState

internal fun updateNibpBox(
    viewModel: MonitorAcquisitionDeviceViewModel,
    lastTwoResults: ResultAndPrevious,
    onlineState: NibpState,
    timeToNext: String,
    automaticMode: NibpMode,
    currentBP: Float,
) {
    viewModel.nibpBoxState.update {
        it.copy(
            lastResult = lastTwoResults.last,
            previousResult = lastTwoResults.previous,
            timeToNext = timeToNext,
            currentBP = currentBP.roundToInt().toString(),
            automaticMode = automaticMode,
            state = onlineState,
        )
    }
}
