package test.ui.device

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import org.koin.dsl.module

import test.ui.utils.testThemeApplication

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

/**
 * The first argument is false; every later argument only supplies bindings and content for the
 * preview window.
 */
fun main() = testThemeApplication(
    false,
    module {
        // The fake firmware getter means no cloud access is needed while running this preview.
        single<FirmwareGetter> {
            FakeFirmwareGetter()
        }
        // Factory rather than single gives each injection a new fake view model, so no firmware
        // update state carries over between screens.
        factory<FirmwareUpdateViewModel> {
            FakeFirmwareUpdateViewModel()
        }
        single<DeviceLocatorService> {
            // The dongle locator shares the serial scanner used for USB serial discovery
            val usbSerialScanner = DesktopUsbSerialScanner()
            // One serial scanner instance is passed to both the service and the dongle locator, so
            // both use the same scanner.
            return@single DesktopDeviceLocatorService(
                networkScanner = MdnsScanner(),
                usbHidScanner = DesktopHidScanner(),
                usbSerialScanner = usbSerialScanner,
                bluetoothDongleScanner = DesktopBluetoothDongleScanner(),
                bluetoothNativeScanner = DesktopBluetoothNativeScanner(),
                dongleLocator = DongleLocatorImpl(usbSerialScanner),
                espressifBtDevicePatternProvider = get<EspressifBtMacPatternProvider>(),
            ).apply {
                // Fake device mode is switched on, so the picker has a device to show without real
                // hardware attached.
                useFakeDevice(true)
            }
        }
    },
    {},
) {
    Window(
        onCloseRequest = it::exitApplication,
        title = "Dev",
        state = rememberWindowState(
            width = 1000.dp,
            height = 1000.dp,
        ),
    ) {
        // The picker is composed inside the current density scope, so it can use Density extension
        // members.
        with(LocalDensity.current) {
            DevicePickerUi(
                warningsAllowed = true,
                deviceNotFoundContent = {
                    RowSpacer {
                        ImageLabel("No Device found", modifier = Modifier.weight(1f))
                        Icon(
                            Icons.Default.Lightbulb,
                            contentDescription = "Noda",
                            modifier = Modifier.size(30.dp).swing {
                                // The lightbulb swings by 15 degrees over 2000 ms; the second icon
                                // stays still as a static reference.
                                rotate(15f, 2000)
                            },
                            tint = Color(0xFFFFEE55),
                        )
                        Icon(
                            Icons.Default.LightMode,
                            contentDescription = "Noda",
                            modifier = Modifier.size(30.dp),
                            tint = Color(0xFFFFEE55),
                        )
                    }
                },
            )
        }
    }
}
