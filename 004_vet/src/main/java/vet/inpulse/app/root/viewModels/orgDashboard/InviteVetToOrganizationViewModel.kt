/*
 * Holds the state for inviting a vet by email to the organization identified by orgId, and for
 * listing and cancelling its pending invites. Typed text goes into _emailToInvite, from which
 * isEmailInvalid and canSendInvite are derived eagerly in screenModelScope. sendInvite and
 * cancelInvite call IncloudApi, turn endpoint error causes into OrgInviteVetNotification values
 * through the delegated notification producer, and reload the pending list on success. All three
 * network methods share the isLoading flag, which also disables canSendInvite while it is set.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.root.screens.orgDashboard.orgControlDashboard
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.InviteUserToOrganizationError
import vet.inpulse.core.client.apis.incloud.RemoveInviteFromOrganizationError
import vet.inpulse.shared.log.LoggerInterface

@OptIn(ExperimentalUuidApi::class)
class InviteVetToOrganizationViewModel(private val orgId: Uuid) : ScreenModel, KoinComponent,
    NotificationProducer<OrgInviteVetNotification> by DefaultNotificationProducer<OrgInviteVetNotification>() {
    private val api: IncloudApi by inject()

    private val logger: LoggerInterface = orgControlDashboard.getLogger(this::class)

    private val _emailToInvite = MutableStateFlow("")
    val emailToInvite: StateFlow<String> = _emailToInvite.asStateFlow()

    private val _pendingInvites = MutableStateFlow<List<String>>(emptyList())
    val pendingInvites: StateFlow<List<String>> = _pendingInvites.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _inviteSent = MutableStateFlow(false)
    val inviteSent: StateFlow<Boolean> = _inviteSent.asStateFlow()

    // An empty field is not reported as invalid
    val isEmailInvalid: StateFlow<Boolean> = _emailToInvite
        .map { email -> email.isNotEmpty() && !email.contains('@') }
        .distinctUntilChanged()
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /**
     * Examples: "" gives false; "abc" is invalid and gives false; "a@b" while no request is
     * loading gives true. The value starts as false until the combined flows first emit.
     */
    val canSendInvite = combine(
        _emailToInvite,
        isEmailInvalid,
        _isLoading,
    ) { email, emailInvalid, isLoading ->
        email.isNotEmpty() && !emailInvalid && !isLoading
    }.stateIn(screenModelScope, SharingStarted.Eagerly, false)

    init {
        // Runs at construction, so the pending list is requested without any call from the UI.
        loadPendingInvites()
    }

    fun loadPendingInvites() {
        screenModelScope.launch {
            // Set before the request and cleared after it, on both success and error.
            _isLoading.update { true }
            api.getListInvitesOrganization(orgId).apply {
                // A success replaces the whole list with only the invite emails. An error leaves
                // the previous list as it was.
                success?.let { response ->
                    _pendingInvites.update { response.invites.map { it.email } }
                }
                error?.let { error ->
                    logger.e { "Failed to load pending invites error = ${error.message}" }
                }
            }
            _isLoading.update { false }
        }
    }

    fun onEmailChanged(email: String) {
        _emailToInvite.update { email }
        // Clears the confirmation as soon as the user edits the field.
        _inviteSent.update { false }
    }

    fun sendInvite() {
        // Repeats only the '@' check of canSendInvite. Emptiness and the loading state are not
        // tested here.
        if (isEmailInvalid.value) return

        screenModelScope.launch {
            _isLoading.update { true }
            // The email is read when the coroutine runs, not when it is launched.
            api.createInviteToJoinOrganization(orgId, _emailToInvite.value).apply {
                success?.let {
                    _emailToInvite.update { "" }
                    _inviteSent.update { true }
                    emitNotification(OrgInviteVetNotification.InvitedVetSuccessfully)
                    // Starts its own coroutine with its own isLoading updates, so the list refresh
                    // is not awaited here.
                    loadPendingInvites()
                }

                (error as? ApiError.EndpointError)?.cause?.let { error ->
                    when (error) {
                        InviteUserToOrganizationError.AlreadyInvited -> emitNotification(OrgInviteVetNotification.AlreadyInvited)
                        InviteUserToOrganizationError.AlreadyMember -> emitNotification(OrgInviteVetNotification.AlreadyMember)
                        InviteUserToOrganizationError.EmailNotSpecified -> emitNotification(OrgInviteVetNotification.EmailNotSpecified)
                        InviteUserToOrganizationError.FailedToSendEmail -> emitNotification(OrgInviteVetNotification.FailedToSendInviteToVet)
                        InviteUserToOrganizationError.OrganizationNotFound -> emitNotification(OrgInviteVetNotification.OrganizationNotFound)
                    }
                }

                // Runs for every error, including endpoint errors already notified above, so those
                // errors are both notified and logged.
                error?.let { error ->
                    _inviteSent.update { false }
                    logger.e { "Failed to send invite error = ${error.message}" }
                }
            }
            _isLoading.update { false }
        }
    }

    fun cancelInvite(email: String) {
        screenModelScope.launch {
            _isLoading.update { true }
            // Unlike sendInvite, this leaves the email field and inviteSent untouched. On success,
            // the list is refreshed so the cancelled address disappears.
            api.removeInviteToJoinOrganization(orgId, email).apply {
                success?.let {
                    loadPendingInvites()
                }

                (error as? ApiError.EndpointError)?.cause?.let { error ->
                    when (error) {
                        RemoveInviteFromOrganizationError.InviteNotFound -> emitNotification(OrgInviteVetNotification.InviteNotFound)
                        RemoveInviteFromOrganizationError.OrganizationNotFound -> emitNotification(OrgInviteVetNotification.OrganizationNotFound)
                    }
                }

                error?.let { error ->
                    logger.e { "Failed to cancel invite error = ${error.message}" }
                }
            }
            _isLoading.update { false }
        }
    }
}
