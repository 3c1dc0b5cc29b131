package test.ui.device

import test.ui.utils.testThemeApplication
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LogLevel

/**
 * Logging levels are raised in extraInitOp, before the window opens; the window shows the Wi-Fi
 * config screen of a virtual device.
 */
fun main() = testThemeApplication(
    false,
    extraInitOp = {
        mirozaLogModule.level = LogLevel.VERBOSE
        mirozaIoLogModule.level = LogLevel.VERBOSE
    }
) {
    ComposableSingletonsWifiDeviceConfigUiTest.wifiDeviceConfigUiTest.invoke(it)
}
