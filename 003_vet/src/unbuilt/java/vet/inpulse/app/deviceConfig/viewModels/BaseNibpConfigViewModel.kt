/*
 * Turns each NibpConfigNotification into a user-facing message taken from the app's generated
 * Compose string resources. It is a suspend function because the resource lookup suspends.
 */
package vet.inpulse.app.deviceConfig.viewModels

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_reach_target_pressure
import zalnenex.app.generated.resources.failed_to_set_nibp_calibration
import zalnenex.app.generated.resources.failed_to_set_nibp_gain
import zalnenex.app.generated.resources.failed_to_set_nibp_pressure
import zalnenex.app.generated.resources.failed_to_stabilize_target_pressure
import zalnenex.app.generated.resources.leak_test_completed
import zalnenex.app.generated.resources.leak_test_failed
import zalnenex.app.generated.resources.leak_test_was_canceled
import zalnenex.app.generated.resources.nibp_module_not_found

import org.jetbrains.compose.resources.getString

/**
 * Gives one string resource per notification. The leak-test cases take the leak-test keys, and the
 * two target-pressure failures take keys that carry no leak-test prefix.
 */
suspend fun NibpConfigNotification.getMessage(): String {
    // Because this when is the return value and has no else branch, the compiler requires every
    // notification case to be listed, so adding a case means adding a message here.
    return when (this) {
        NibpConfigNotification.NibpModuleNotFound -> {
            getString(Res.string.nibp_module_not_found)
        }

        NibpConfigNotification.FailedToSetNibpCalibration -> {
            getString(Res.string.failed_to_set_nibp_calibration)
        }

        NibpConfigNotification.FailedToSetNibpGain -> {
            getString(Res.string.failed_to_set_nibp_gain)
        }

        NibpConfigNotification.FailedToSetNibpPressure -> {
            getString(Res.string.failed_to_set_nibp_pressure)
        }

        NibpConfigNotification.LeakTestFailed -> {
            getString(Res.string.leak_test_failed)
        }

        NibpConfigNotification.LeakTestWasCanceled -> {
            getString(Res.string.leak_test_was_canceled)
        }

        NibpConfigNotification.LeakTestFailedToStabilizeTargetPressure -> {
            getString(Res.string.failed_to_stabilize_target_pressure)
        }

        NibpConfigNotification.LeakTestFailedToReachTargetPressure -> {
            getString(Res.string.failed_to_reach_target_pressure)
        }

        NibpConfigNotification.LeakTestCompleted -> {
            getString(Res.string.leak_test_completed)
        }
    }
}
