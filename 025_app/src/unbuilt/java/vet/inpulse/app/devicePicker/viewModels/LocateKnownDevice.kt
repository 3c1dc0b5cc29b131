/*
 * Finds a known device by its MAC address through the view model's device locator, exposed as a
 * suspending CoroutineScope-receiver function.
 */
package vet.inpulse.app.devicePicker.viewModels

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.miroza.core.device.types.Device

class LocateKnownDevice(
    private val viewModel: LocateDeviceViewModel,
    private val mac: String,
) : suspend CoroutineScope.() -> Device {

    override suspend fun invoke(scope: CoroutineScope): Device =
        viewModel.deviceLocator.locateDevice(mac, null)
}
