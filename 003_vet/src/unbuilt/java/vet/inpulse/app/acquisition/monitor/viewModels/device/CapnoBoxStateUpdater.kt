/*
 * Converts one snapshot of capnography values into the model's capno box state. The numeric
 * readings become display strings, the device state becomes a localized label, and the connection
 * flag is copied.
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

internal class CapnoBoxStateUpdater(
    private val model: MonitorAcquisitionDeviceViewModel,
) {
    suspend fun update(
        connection: CapnoConnectionState,
        etco2: Int?,
        ico2: Int?,
        respRate: Int?,
        capnoState: CapnoState?
    ) {
        this@CapnoBoxStateUpdater.model.capnoBoxState.update {
            // Copying keeps any fields of the current state that are not set here.
            it.copy(
                inspiredCO2 = formatAsStringOrDashIfNullOrZero(ico2),
                etCO2 = formatAsStringOrDashIfNullOrZero(etco2),
                respRate = formatAsStringOrDashIfNullOrZero(respRate),
                currentState = when {
                    // Warming up is checked first, so a state that is both warming up and zeroing
                    // shows the warming-up label. A null state, or one that is neither, gives an
                    // empty label.
                    capnoState?.isWarmingUp() == true -> getString(Res.string.warming_up)
                    capnoState?.isZeroing() == true -> getString(Res.string.zeroing)
                    else -> ""
                },
                connected = connection.isConnected(),
            )
        }
    }
}
