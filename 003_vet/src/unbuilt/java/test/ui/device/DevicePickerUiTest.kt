/*
 * Opens a themed test window showing the device picker dialog on top of fakes. It uses the fake
 * firmware getter, a fresh fake update view model for each request, and a locator service with no
 * entries and its fake mode on.
 */
package test.ui.device

import kotlinx.coroutines.flow.update
import org.koin.core.Koin
import org.koin.dsl.module
import test.ui.utils.testThemeApplication
import vet.inpulse.app.firmwareUpdate.viewModels.FirmwareUpdateViewModel
import vet.inpulse.app.shared.services.DeviceLocatorService
import vet.inpulse.app.shared.services.impl.DeviceLocatorServiceImpl
import vet.inpulse.core.client.shared.cloud.FirmwareGetter

fun main() = testThemeApplication(
    false,
    module {
        single<FirmwareGetter> { FakeFirmwareGetter() }
        factory<FirmwareUpdateViewModel> { FakeFirmwareUpdateViewModel() }
        // withFake is set to true right at construction, before the dialog first resolves the
        // service.
        single<DeviceLocatorService> { DeviceLocatorServiceImpl(emptyList()).apply { withFake.update { true } } }
    },
    { _: Koin -> },
) {
    DevicePickerDialog(
        show = true,
        onDialogDismiss = {},
        onDevicePicked = {}
    )
}
