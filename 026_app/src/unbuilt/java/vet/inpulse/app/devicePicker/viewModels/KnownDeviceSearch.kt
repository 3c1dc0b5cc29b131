/*
 * Looks up a device by MAC through the view model's device locator.
 */
package vet.inpulse.app.devicePicker.viewModels

import vet.inpulse.miroza.core.device.types.Device

private suspend fun LocateDeviceViewModel.searchKnownDevice(mac: String): Device? =
    deviceLocator.searchDevice(mac)
