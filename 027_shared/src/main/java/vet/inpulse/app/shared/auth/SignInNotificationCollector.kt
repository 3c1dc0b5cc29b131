/*
 * Turns sign-in, sign-out and connection notifications into snackbars, acting as the collector
 * passed to a flow's collect. Each event becomes an AppNotificationContent with a localized
 * message, a shared "more details" action label and the event's own level. For the two error
 * events, tapping the action writes the event's errorMsg into the MutableState given at
 * construction. That state is the only link back to the caller's UI.
 */
package vet.inpulse.app.shared.auth

import androidx.compose.runtime.MutableState

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.error_during_login
import zalnenex.app.generated.resources.error_during_logout
import zalnenex.app.generated.resources.expand_more_details_information

import kotlinx.coroutines.flow.FlowCollector

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

/**
 * Collects sign in/out notifications and shows each one as a snackbar.
 */
internal class SignInNotificationCollector(
    private val snackbarSender: AppSnackbarSender,
    private val dialogErrorMessageState: MutableState<String?>,
) : FlowCollector<SignInNotification> {
    /**
     * Runs once per collected value. It suspends while the string resources load through getString
     * before anything is sent.
     */
    override suspend fun emit(event: SignInNotification) {
        when (event) {
            is SignInNotification.SignInError -> {
                // The onAction lambda captures this event. A later tap therefore stores this
                // event's errorMsg, even if newer notifications have arrived since.
                snackbarSender.send(
                    AppNotificationContent(
                        snackbarVisuals = AppSnackbarVisuals(
                            message = getString(
                                Res.string.error_during_login
                            ),
                            actionLabel = getString(
                                Res.string.expand_more_details_information
                            ),
                            level = event.level,
                        ),
                        onAction = {
                            dialogErrorMessageState.value = event.errorMsg
                        },
                    )
                )
            }

            // VerifyConnection is matched as a single object without is. It shows the same action
            // label but passes no onAction, so unlike the error branches it never writes to the
            // dialog state.
            SignInNotification.VerifyConnection -> {
                snackbarSender.send(
                    AppNotificationContent(
                        snackbarVisuals = AppSnackbarVisuals(
                            message = getString(
                                Res.string.check_your_internet_connection
                            ),
                            actionLabel = getString(
                                Res.string.expand_more_details_information
                            ),
                            level = event.level,
                        )
                    )
                )
            }

            is SignInNotification.SignOutError -> {
                // Same shape as the sign-in error branch, differing only in the logout message
                // resource.
                snackbarSender.send(
                    AppNotificationContent(
                        snackbarVisuals = AppSnackbarVisuals(
                            message = getString(
                                Res.string.error_during_logout
                            ),
                            actionLabel = getString(
                                Res.string.expand_more_details_information
                            ),
                            level = event.level,
                        ),
                        onAction = {
                            dialogErrorMessageState.value = event.errorMsg
                        },
                    )
                )
            }
        }
    }
}
