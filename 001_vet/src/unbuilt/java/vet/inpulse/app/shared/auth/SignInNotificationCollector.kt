/*
 * Converts each sign-in notification from a flow into a snackbar message and, for error events,
 * wires the snackbar action to a shared dialog text state. A caller collects a flow of
 * SignInNotification with this object, so emit runs once per item. Each branch looks up its
 * localized strings, builds the content, and hands it to the sender. The only state it writes is
 * dialogErrorMessage, which it shares with whatever UI reads that state.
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
 * A Flow collector for [SignInNotification] objects, dispatching them as [AppNotificationContent] objects
 * to a [AppSnackbarSender]. For errors, the snackbar action puts the error message into the dialog state.
 */
class SignInNotificationCollector(
    private val snackbarSender: AppSnackbarSender,
    private val dialogErrorMessage: MutableState<String>
) : FlowCollector<SignInNotification> {
    /**
     * Each case suspends while its localized strings are looked up, so the sender sees nothing
     * until both the message and the label are resolved.
     */
    override suspend fun emit(event: SignInNotification) {
        when (event) {
            is SignInNotification.SignInError -> {
                val content = AppNotificationContent(
                    AppSnackbarVisuals(
                        message = getString(Res.string.error_during_login),
                        actionLabel = getString(Res.string.expand_more_details_information),
                        level = event.level
                    ),
                    {
                        // The lambda captures this event, so tapping the action later writes this
                        // event's errorMsg, even if newer events have arrived since then.
                        dialogErrorMessage.value = event.errorMsg
                    }
                )
                snackbarSender.send(content)
            }

            // No action lambda is passed here, so an action on this snackbar never changes
            // dialogErrorMessage.
            SignInNotification.VerifyConnection -> {
                val content = AppNotificationContent(
                    AppSnackbarVisuals(
                        message = getString(Res.string.check_your_internet_connection),
                        actionLabel = getString(Res.string.expand_more_details_information),
                        level = event.level
                    )
                )
                snackbarSender.send(content)
            }

            is SignInNotification.SignOutError -> {
                val content = AppNotificationContent(
                    AppSnackbarVisuals(
                        message = getString(Res.string.error_during_logout),
                        actionLabel = getString(Res.string.expand_more_details_information),
                        level = event.level
                    ),
                    {
                        // This is the same action as the sign-in error case, but it carries the
                        // sign-out failure message.
                        dialogErrorMessage.value = event.errorMsg
                    }
                )
                snackbarSender.send(content)
            }
        }
    }
}
