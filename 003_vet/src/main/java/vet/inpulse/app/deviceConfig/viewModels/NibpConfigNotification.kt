package vet.inpulse.app.deviceConfig.viewModels

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * Events the NIBP calibration and leak test view models report to their screens; all go to the
 * snackbar, and only the failures are shown as errors.
 */
sealed interface NibpConfigNotification : AppNotification {
    /**
     * Members without an override keep the AppNotification default level.
     */
    data object NibpModuleNotFound : NibpConfigNotification

    data object FailedToSetNibpCalibration : NibpConfigNotification

    data object FailedToSetNibpGain : NibpConfigNotification

    data object FailedToSetNibpPressure : NibpConfigNotification

    data object LeakTestFailed : NibpConfigNotification

    /**
     * A cancel is reported as a warning, not as an error.
     */
    data object LeakTestWasCanceled : NibpConfigNotification {
        override val level: LogLevel
            get() = LogLevel.WARNING
    }

    data object LeakTestFailedToStabilizeTargetPressure : NibpConfigNotification

    data object LeakTestFailedToReachTargetPressure : NibpConfigNotification

    /**
     * Completion is the only informational event here.
     */
    data object LeakTestCompleted : NibpConfigNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
}
