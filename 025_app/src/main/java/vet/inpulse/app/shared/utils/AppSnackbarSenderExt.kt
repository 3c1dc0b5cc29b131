package vet.inpulse.app.shared.utils

import androidx.compose.material3.SnackbarDuration
import vet.inpulse.shared.log.LogLevel

/**
 * Shortcut for sending a plain message through the snackbar sender: by default it is a short,
 * dismissible error message with no action.
 */
internal fun AppSnackbarSender.showError(
    message: String,
    duration: SnackbarDuration = SnackbarDuration.Short,
    withDismissAction: Boolean = true,
    level: LogLevel = LogLevel.ERROR,
) = send(
    AppNotificationContent(
        snackbarVisuals = AppSnackbarVisuals(
            message = message,
            duration = duration,
            withDismissAction = withDismissAction,
            level = level,
        ),
    )
)
