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
 * A collector used to display [SignInNotification] to the user:
 * @property snackbarSender Sends [AppNotificationContent] to the UI snackbar
 * @property dialogErrorMessage The error message to be displayed inside a dialog
 */
internal class SignInNotificationCollector(
    private val snackbarSender: AppSnackbarSender,
    private val dialogErrorMessage: MutableState<String?>
) : FlowCollector<SignInNotification> {
    /**
     * Displays [event] inside the [snackbarSender] queue.
     *
     * Certain [event]s can include an action to show information details for some error messages inside a dialog.
     */
    override suspend fun emit(event: SignInNotification) {
        // The when is used as an expression, so it must cover every SignInNotification case; a new
        // notification type will not compile until it gets a branch here.
        val notification = when (event) {
            // This case carries no error message, so no action is attached and the dialog message
            // is never changed by it.
            SignInNotification.VerifyConnection -> AppNotificationContent(
                AppSnackbarVisuals(
                    message = getString(Res.string.check_your_internet_connection),
                    typeServerity = event.level,
                    extraDetails = getString(Res.string.expand_more_details_information)
                )
            )

            is SignInNotification.SignInError -> AppNotificationContent(
                AppSnackbarVisuals(
                    message = getString(Res.string.error_during_login),
                    typeServerity = event.level,
                    extraDetails = getString(Res.string.expand_more_details_information)
                ),
                action = {
                    dialogErrorMessage.value = event.errorMsg
                }
            )

            is SignInNotification.SignOutError -> AppNotificationContent(
                AppSnackbarVisuals(
                    message = getString(Res.string.error_during_logout),
                    typeServerity = event.level,
                    extraDetails = getString(Res.string.expand_more_details_information)
                ),
                action = {
                    dialogErrorMessage.value = event.errorMsg
                }
            )
        }
        // The action only runs when the snackbar action is triggered, so dialogErrorMessage is set
        // later, not while emitting.
        snackbarSender.send(notification)
    }
}
