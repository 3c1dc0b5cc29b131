/*
 * Describes a Material 3 snackbar's message, duration, dismiss button and optional action, plus a
 * log level that defaults to error.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals
import vet.inpulse.shared.log.LogLevel

data class AppSnackbarVisuals(
    override val message: String,
    override val duration: SnackbarDuration = SnackbarDuration.Short,
    override val withDismissAction: Boolean = true,
    override val actionLabel: String? = null,
    val level: LogLevel = LogLevel.ERROR,
) : SnackbarVisuals
