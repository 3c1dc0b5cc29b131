/*
 * Refreshes the capnography box from one reading. The three numeric values become display strings,
 * a status label is chosen from the capnograph state, and the connection flag is taken from the
 * connection state.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.warming_up
import zalnenex.app.generated.resources.zeroing
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNullOrZero
import vet.inpulse.core.acquisition.modules.CapnoState
import vet.inpulse.miroza.core.device.data.CapnoConnectionState

internal suspend fun MonitorAcquisitionDeviceViewModel.updateCapnoBox(
    connection: CapnoConnectionState,
    etco2: Int?,
    ico2: Int?,
    respRate: Int?,
    state: CapnoState?,
) {
    // update retries the lambda if the state changed concurrently, so the copy and the getString
    // lookups may run more than once.
    capnoBoxState.update {
        it.copy(
            ico2 = ico2.formatAsStringOrDashIfNullOrZero(),
            etco2 = etco2.formatAsStringOrDashIfNullOrZero(),
            respRate = respRate.formatAsStringOrDashIfNullOrZero(),
            stateLabel = when {
                state == null -> ""
                state.isWarmingUp() -> getString(Res.string.warming_up)
                state.isZeroing() -> getString(Res.string.zeroing)
                else -> ""
            },
            isConnected = connection.isConnected()
        )
    }
}
