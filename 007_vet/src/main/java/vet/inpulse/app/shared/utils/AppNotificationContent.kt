/*
 * Snackbar visuals plus an optional action callback and a no-op default dismiss callback.
 */
package vet.inpulse.app.shared.utils

data class AppNotificationContent(
    val snackbarVisuals: AppSnackbarVisuals,
    val onAction: (() -> Unit)? = null,
    val onDismiss: () -> Unit = {}
)
