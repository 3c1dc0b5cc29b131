package test.ui.device

import test.ui.utils.testThemeApplication
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LogLevel

/**
 * Logging levels are raised in beforeWindowStart, before the window opens; the window content is
 * empty.
 */
fun main() = testThemeApplication(
    false,
    beforeWindowStart = {
        mirozaLogModule.setLevel(LogLevel.VERBOSE)
        mirozaIoLogModule.setLevel(LogLevel.VERBOSE)
    }
) {
}
