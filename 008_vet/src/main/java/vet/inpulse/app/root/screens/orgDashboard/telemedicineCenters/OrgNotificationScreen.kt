/*
 * Lets a user register an email address that will receive an organization's notifications. The
 * screen builds an OrgNotificationViewModel for the given orgId and reads four of its state flows:
 * the typed email, loading, invalid-email and can-send flags. It passes them to
 * OrgNotificationView, and that view's edit and submit callbacks call back into the view model.
 * The result of a submit comes back as an OrgNotificationEvent on the notifications flow. Each
 * event is turned into a localized string by getMessage and shown as a snackbar. The top bar gets
 * a title and a back arrow that pops this screen.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text_field_error_message
import zalnenex.app.generated.resources.notification_title
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.orgDashboard.OrgNotificationViewModel
import vet.inpulse.app.root.views.orgDashboard.notification.OrgNotificationView
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import zalnenex.app.generated.resources.error_email_not_valid
import zalnenex.app.generated.resources.error_invite_email_already_invited_notification
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.org_email_registered_successfully
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.orgDashboard.OrgNotificationEvent

class OrgNotificationScreen(val orgId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions, so the
        // lambda, and with it the capture of orgId, runs only when the model is first created.
        val viewModel = rememberScreenModel { OrgNotificationViewModel(orgId) }
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        // Each collectAsState subscription recomposes Content whenever its flow emits a new value.
        val emailToRegister by viewModel.emailToRegister.collectAsState()
        val isLoading by viewModel.isLoading.collectAsState()
        val isEmailInvalid by viewModel.isEmailInvalid.collectAsState()
        val canSendInvite by viewModel.canSendInvite.collectAsState()

        // Keyed on viewModel, this coroutine starts once and restarts only if the view model
        // instance changes. It is cancelled when Content leaves composition. getMessage is a
        // suspend function, so it has to run in here and not in the composable body.
        LaunchedEffect(viewModel) {
            viewModel.notifications.collect { notification ->
                snackbarSender.send(
                    AppNotificationContent(AppSnackbarVisuals(notification.getMessage(), level = notification.level))
                )
            }
        }

        // These properties are reapplied on every recomposition of Content; the back arrow pops
        // this screen off the navigator stack.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.notification_title),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
        )

        OrgNotificationView(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
            errorMessage =
                if (isEmailInvalid) {
                    ErrorMessage(stringResource(Res.string.email_text_field_error_message))
                } else {
                    null
                },
            canSendInvite = canSendInvite,
            isLoading = isLoading,
            emailToReceiveNotification = emailToRegister,
            onEmailChanged = viewModel::onEmailToRegisterChanged,
            onAddEmailNotificationRequest = viewModel::addReportEmail,
        )
    }
}

/**
 * The when has no else branch, so it must cover every OrgNotificationEvent case. Each case loads
 * its string with the suspending getString, which is why this is called from the LaunchedEffect.
 */
private suspend fun OrgNotificationEvent.getMessage(): String =
    when (this) {
        OrgNotificationEvent.EmailRegisteredSuccessfully -> getString(Res.string.org_email_registered_successfully)
        OrgNotificationEvent.AlreadyExists -> getString(Res.string.error_invite_email_already_invited_notification)
        OrgNotificationEvent.InvalidEmail -> getString(Res.string.error_email_not_valid)
        OrgNotificationEvent.OrganizationNotFound -> getString(Res.string.error_org_not_found)
    }
