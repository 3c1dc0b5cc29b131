/*
 * Declares what a capnograph zeroing screen model exposes: flows of zeroing progress and device
 * connection state, plus actions to request zeroing, confirm a forced zero, or return to start.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.capno

import cafe.adriel.voyager.core.model.ScreenModel
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.acquisition.monitor.data.CapnoZeroingState
import vet.inpulse.miroza.core.device.data.CapnoConnectionState

interface CapnoZeroingViewModel: ScreenModel {
    val viewModelState: StateFlow<CapnoZeroingState>
    val capnoConnectionState: StateFlow<CapnoConnectionState>

    fun requestCapnoZero(force: Boolean)

    fun backToStart()

    fun confirmForceCapnoZeroing()
}
