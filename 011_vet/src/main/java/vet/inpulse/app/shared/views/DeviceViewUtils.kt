/*
 * Maps each DeviceType to the drawable shown for it, with several hardware variants sharing one
 * icon.
 */
package vet.inpulse.app.shared.views

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.bpscan
import zalnenex.app.generated.resources.ecg_monitor
import zalnenex.app.generated.resources.incardio
import zalnenex.app.generated.resources.incardio_agile
import zalnenex.app.generated.resources.unknown_device
import org.jetbrains.compose.resources.DrawableResource
import vet.inpulse.miroza.core.device.DeviceType

val DeviceType.icon: DrawableResource
    get() {
        // This when has no else branch, so it must name every DeviceType value for the expression
        // to compile.
        return when (this) {
            // These three types all share the generic unknown-device image.
            DeviceType.UNKNOWN,
            DeviceType.AFTSCAN,
            DeviceType.BLUETOOTH_DONGLE -> Res.drawable.unknown_device
            DeviceType.INCARDIO,
            DeviceType.INCARDIO_V3,
            DeviceType.INCARDIO_CS -> Res.drawable.incardio
            DeviceType.AGILE_V2,
            DeviceType.AGILE -> Res.drawable.incardio_agile
            DeviceType.INMONITOR_20,
            DeviceType.INMONITOR_BASIC -> Res.drawable.ecg_monitor
            DeviceType.BPSCAN_S_V1,
            DeviceType.BPSCAN_V2,
            DeviceType.BPSCAN -> Res.drawable.bpscan
            // HOLTER_V1 has no icon, so reading this property for it throws NotImplementedError at
            // runtime.
            DeviceType.HOLTER_V1 -> throw NotImplementedError()
        }
    }
