/*
 * Turns each NIBP configuration notification into its localized message text, read from the
 * generated string resources.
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
 * Suspends because the Compose resources getString loads the string for the current locale. The
 * when is used as an expression with no else branch, so it must cover every notification case, and
 * any newly added case needs a matching branch here.
 */
suspend fun NibpConfigNotification.getMessage(): String =
    when (this) {
        NibpConfigNotification.NibpModuleNotFound -> getString(Res.string.nibp_module_not_found)
        NibpConfigNotification.FailedToSetNibpCalibration -> getString(Res.string.failed_to_set_nibp_calibration)
        NibpConfigNotification.FailedToSetNibpGain -> getString(Res.string.failed_to_set_nibp_gain)
        NibpConfigNotification.FailedToSetNibpPressure -> getString(Res.string.failed_to_set_nibp_pressure)
        NibpConfigNotification.LeakTestFailed -> getString(Res.string.leak_test_failed)
        NibpConfigNotification.LeakTestWasCanceled -> getString(Res.string.leak_test_was_canceled)
        // The two pressure failures of the leak test use resource keys without the leak_test
        // prefix, unlike the other leak test entries.
        NibpConfigNotification.LeakTestFailedToStabilizeTargetPressure -> getString(Res.string.failed_to_stabilize_target_pressure)
        NibpConfigNotification.LeakTestFailedToReachTargetPressure -> getString(Res.string.failed_to_reach_target_pressure)
        NibpConfigNotification.LeakTestCompleted -> getString(Res.string.leak_test_completed)
    }
