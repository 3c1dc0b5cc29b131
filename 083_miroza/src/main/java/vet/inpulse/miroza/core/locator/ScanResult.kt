/*
 * A scan yields Partial, pairing an IOOperator with its DeviceInterfaceInfo, or Complete, carrying
 * a Device.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator

sealed class ScanResult {
    data class Partial(
        val ioOperator: IOOperator,
        val info: DeviceInterfaceInfo
    ) : ScanResult()

    data class Complete(
        val device: Device
    ) : ScanResult()
}
