/*
 * Shows a screen for inviting a cardiologist by email to a center's telemedicine service, with the
 * invites still pending listed below the form. A screen model holds the state as flows: the
 * entered email, pending invites, loading, whether sending is allowed and whether the email is
 * invalid. The screen collects these into Compose state and passes them to a shared invite view.
 * The view's edit, send and cancel events go back to the model. Model notifications are sent on as
 * snackbars.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist_description
import zalnenex.app.generated.resources.email_text_field_error_message
import zalnenex.app.generated.resources.new_cardiologist
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.root.viewModels.telemedControl.InviteCardiologistToTelemedicineViewModel
import vet.inpulse.app.root.views.orgDashboard.vet.InviteUserWithPendingInvitesView
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.TopBarNavigationIcon
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState

/**
 * centerId is passed to the screen model and picks which center the invites belong to.
 */
class InviteCardiologistToTelemedicineScreen(
    private val centerId: Uuid,
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so the typed
        // email and loaded invites are not lost on redraw.
        val viewModel = rememberScreenModel { InviteCardiologistToTelemedicineViewModel(centerId) }
        val windowController = LocalWindowController.currentOrThrow
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val coroutineScope = rememberCoroutineScope()

        val emailToInvite = viewModel.emailToInvite.collectAsState()
        val invites = viewModel.pendingInvites.collectAsState()
        val isLoading = viewModel.isLoading.collectAsState()
        val canSendInvite = viewModel.canSendInvite.collectAsState()
        val isEmailInvalid = viewModel.isEmailInvalid.collectAsState()

        // The Unit key makes the pending invite list load once, when Content first enters
        // composition, and not again on recomposition.
        LaunchedEffect(Unit) {
            viewModel.loadPendingInvites()
        }

        // Collection runs as long as the screen stays composed and restarts only if the model
        // instance changes. Each notification becomes a snackbar carrying its own level.
        LaunchedEffect(viewModel) {
            viewModel.notifications.collect { notification ->
                snackbarSender.send(
                    AppNotificationContent(AppSnackbarVisuals(getMessage(notification), level = notification.level))
                )
            }
        }


        // Sets the shared top bar's title and back icon each time Content recomposes.
        LocalTopBarState.currentOrThrow.properties(
            stringResource(Res.string.new_cardiologist),
            navigationIcon = { TopBarNavigationIcon(navigator) },
        )

        val paddingModifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)

        val title = stringResource(Res.string.new_cardiologist)
        val description = stringResource(Res.string.cardiologist_description)

        // A null message tells the view to show no email error. Text appears only while the model
        // marks the email invalid.
        val emailErrorMessage: ErrorMessage? = if (isEmailInvalid.value) {
            ErrorMessage(stringResource(Res.string.email_text_field_error_message))
        } else {
            null
        }

        InviteUserWithPendingInvitesView(
            modifier = paddingModifier,
            inviteTitleText = title,
            inviteDescriptionText = description,
            emailErrorMessage = emailErrorMessage,
            canSendInvite = canSendInvite.value,
            isLoading = isLoading.value,
            pendingInvites = invites.value.map { it.invitedEmail },
            email = emailToInvite.value,
            onEmailChange = viewModel::onEmailChanged,
            onSendInvite = viewModel::sendInvite,
            onCancel = { email ->
                invites.value.firstOrNull { it.invitedEmail == email }
                    ?.let { viewModel.cancelInvite(it.inviteId) }
            },
        )
    }
}
