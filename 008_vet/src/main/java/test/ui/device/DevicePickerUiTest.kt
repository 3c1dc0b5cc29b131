/*
 * Launches a themed desktop window that shows the device picker, backed by a Koin module with fake
 * firmware services and a desktop device locator built from real scanners; the module goes to
 * testThemeApplication along with false and an empty lambda.
 */
package test.ui.device

import org.koin.dsl.module

import test.ui.utils.testThemeApplication

import vet.inpulse.app.devicePicker.DevicePicker
import vet.inpulse.app.firmwareUpdate.viewModels.FirmwareUpdateViewModel
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.app.shared.services.impl.DesktopDeviceLocatorService
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.miroza.core.device.types.bt_macs.EspressifBtMacPatternProvider
import vet.inpulse.miroza.core.locator.network.MdnsScanner
import vet.inpulse.miroza.desktop.io.bluetoothDongle.DesktopBluetoothDongleScanner
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.DongleLocatorImpl
import vet.inpulse.miroza.desktop.io.bluetoothNative.DesktopBluetoothNativeScanner
import vet.inpulse.miroza.desktop.io.usbhid.DesktopHidScanner
import vet.inpulse.miroza.desktop.io.usbserial.DesktopUsbSerialScanner

fun main() = testThemeApplication(
    false,
    module {
        single<FirmwareGetter> {
            FakeFirmwareGetter()
        }
        // factory builds a new FakeFirmwareUpdateViewModel on every request, so no view model
        // state carries over between lookups.
        factory<FirmwareUpdateViewModel> {
            FakeFirmwareUpdateViewModel()
        }
        single<DeviceLocatorService> {
            // The dongle locator shares the serial scanner used for USB serial discovery
            val usbSerialScanner = DesktopUsbSerialScanner()
            // This module binds no EspressifBtMacPatternProvider, so get must find it in another
            // loaded module or fail when the locator is first created.
            return@single DesktopDeviceLocatorService(
                mdnsScanner = MdnsScanner(),
                usbHidScanner = DesktopHidScanner(),
                usbSerialScanner = usbSerialScanner,
                btDongleScanner = DesktopBluetoothDongleScanner(),
                btNativeScanner = DesktopBluetoothNativeScanner(),
                dongleLocator = DongleLocatorImpl(usbSerialScanner),
                btMacPatternProvider = get<EspressifBtMacPatternProvider>(),
            ).apply {
                // apply runs before the instance is returned, so every consumer of this single
                // gets the service with useFakeDevice(true) already set.
                useFakeDevice(true)
            }
        }
    },
    {},
) {
    // testThemeApplication already opens the window; the picker hosts its own navigator starting
    // at the device picker screen.
    DevicePicker()
}
