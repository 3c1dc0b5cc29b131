/*
 * Provides the snackbar sender to Compose, falling back to a fresh AppSnackbarSenderImpl without a
 * provider.
 */
@file:JvmName("AppNotificationKt")

package vet.inpulse.app.shared.utils

import androidx.compose.runtime.staticCompositionLocalOf

val LocalSnackbarSender = staticCompositionLocalOf<AppSnackbarSender> {
    AppSnackbarSenderImpl()
}
