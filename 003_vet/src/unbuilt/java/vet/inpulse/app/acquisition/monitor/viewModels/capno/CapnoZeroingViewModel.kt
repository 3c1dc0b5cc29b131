/*
 * Declares a Voyager screen model for capno zeroing: callers observe the zeroing state and the
 * capno connection state as StateFlows, and drive the process through requestCapnoZero and
 * backToStart.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.capno

import cafe.adriel.voyager.core.model.ScreenModel
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.acquisition.monitor.data.CapnoZeroingState
import vet.inpulse.miroza.core.device.data.CapnoConnectionState

interface CapnoZeroingViewModel : ScreenModel {
    val viewModelState: StateFlow<CapnoZeroingState>
    val capnoConnectionState: StateFlow<CapnoConnectionState>

    fun backToStart()
    fun requestCapnoZero()
}
