/*
 * Shows the screen where an organization invites a veterinarian by email and sees its pending
 * invites. The screen builds a view model for its orgId, turns that model's state flows into
 * Compose state, and passes them together with the model's callbacks into
 * InviteUserWithPendingInvitesView. When it first composes, it asks the model to load pending
 * invites. It also hands each notification the model emits to an InviteNotificationCollector built
 * with the snackbar sender. A suspend extension at the end maps each notification to its localized
 * text.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text_field_error_message
import zalnenex.app.generated.resources.invite_description
import zalnenex.app.generated.resources.new_vet
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.orgDashboard.InviteVetToOrganizationViewModel
import vet.inpulse.app.root.views.orgDashboard.vet.InviteUserWithPendingInvitesView
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import org.jetbrains.compose.resources.getString
import zalnenex.app.generated.resources.error_invite_not_found
import zalnenex.app.generated.resources.error_invite_user_already_invited
import zalnenex.app.generated.resources.error_invite_user_already_member
import zalnenex.app.generated.resources.error_invite_user_email_not_specified
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.org_failed_to_send_invite
import zalnenex.app.generated.resources.org_invite_sent_successfully
import vet.inpulse.app.root.viewModels.orgDashboard.OrgInviteVetNotification

/**
 * orgId is fixed when the screen is built and is passed to the view model only once, when the
 * model is created.
 */
class InviteVetToOrganizationScreen(
    val orgId: Uuid
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen's lifetime, so this lambda runs
        // once and not on every recomposition.
        val inviteVetToOrgViewModel = rememberScreenModel {
            InviteVetToOrganizationViewModel(orgId)
        }

        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        // Each collectAsState turns a StateFlow into Compose state, so a new value from the model
        // recomposes only the readers of that value.
        val email by inviteVetToOrgViewModel.emailToInvite.collectAsState()
        val pendingInvites by inviteVetToOrgViewModel.pendingInvites.collectAsState()
        val isRefreshing by inviteVetToOrgViewModel.isLoading.collectAsState()
        val isEmailInvalid by inviteVetToOrgViewModel.isEmailInvalid.collectAsState()
        val canSendInvite by inviteVetToOrgViewModel.canSendInvite.collectAsState()

        // The Unit key means the load runs once when Content enters composition, not on each
        // recomposition.
        LaunchedEffect(Unit) {
            inviteVetToOrgViewModel.loadPendingInvites()
        }

        // Keyed on the model instance, so collection starts with this composition and is cancelled
        // when Content leaves it.
        LaunchedEffect(inviteVetToOrgViewModel) {
            inviteVetToOrgViewModel.notifications.collect(InviteNotificationCollector(snackbarSender))
        }

        // The top bar is set again on each composition, and its back arrow pops this screen off
        // the navigator.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.new_vet),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
        )

        InviteUserWithPendingInvitesView(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            inviteTitleText = stringResource(Res.string.new_vet),
            inviteDescriptionText = stringResource(Res.string.invite_description),
            emailErrorMessage = if (isEmailInvalid) {
                // An error is built only while the model flags the email as invalid; null means
                // the view shows no error.
                ErrorMessage(
                    stringResource(Res.string.email_text_field_error_message)
                )
            } else null,
            canSendInvite = canSendInvite,
            isLoading = isRefreshing,
            pendingInvites = pendingInvites,
            email = email,
            onEmailChange = remember(inviteVetToOrgViewModel) {
                // A method reference makes a new object each time it is evaluated. Remembering it
                // per model keeps the same callback across recompositions.
                inviteVetToOrgViewModel::onEmailChanged
            },
            onSendInvite = remember(inviteVetToOrgViewModel) {
                // Wrapped the same way so the send callback keeps its identity across
                // recompositions.
                inviteVetToOrgViewModel::sendInvite
            },
            onCancel = remember(inviteVetToOrgViewModel) {
                // Wrapped the same way so the cancel callback keeps its identity across
                // recompositions.
                inviteVetToOrgViewModel::cancelInvite
            }
        )
    }
}

// Resolves the localized snackbar text for a notification.
internal suspend fun OrgInviteVetNotification.getMessage() = getString(
    when (this) {
        // The when is used as an expression with no else branch, so each notification case must
        // map to a string resource. Adding a case without a branch here fails to compile.
        // getString is suspend, so this function can only be called from a coroutine.
        OrgInviteVetNotification.FailedToSendInviteToVet -> Res.string.org_failed_to_send_invite
        OrgInviteVetNotification.InvitedVetSuccessfully -> Res.string.org_invite_sent_successfully
        OrgInviteVetNotification.AlreadyInvited -> Res.string.error_invite_user_already_invited
        OrgInviteVetNotification.AlreadyMember -> Res.string.error_invite_user_already_member
        OrgInviteVetNotification.EmailNotSpecified -> Res.string.error_invite_user_email_not_specified
        OrgInviteVetNotification.OrganizationNotFound -> Res.string.error_org_not_found
        OrgInviteVetNotification.InviteNotFound -> Res.string.error_invite_not_found
    }
)
