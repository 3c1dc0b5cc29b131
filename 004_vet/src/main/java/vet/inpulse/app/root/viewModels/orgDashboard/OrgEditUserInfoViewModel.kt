/*
 * Loads one organization member's details into observable state, lets the screen stage a
 * permission change, and sends permission edits or a removal to the organization API. On creation
 * it fetches the full member list, picks the member whose id equals vetId, and seeds the draft
 * permission from that member's admin flag. hasChanges compares the draft with the permission
 * derived from the loaded member, so a save has effect only after loading succeeds. Save and
 * remove each set isLoading around their request and turn typed endpoint error causes into
 * notifications; a successful save reloads the member, and removing the signed-in user refreshes
 * the token and clears the access option.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.root.screens.orgDashboard.orgControlDashboard
import vet.inpulse.app.root.views.orgDashboard.vet.OrgVeterinarianUiModel
import vet.inpulse.app.root.views.orgDashboard.vet.toUiModel
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.EditUserPermissionInOrganizationError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType
import vet.inpulse.core.client.apis.incloud.RemoveUserFromOrganizationError

/**
 * Outcomes reported to the screen through the notification producer; the last four mirror endpoint
 * error causes, and only InvalidPermission is unique to the permission edit.
 */
sealed interface OrgEditUserNotification : AppNotification {
    data object PermissionUpdatedSuccessfully : OrgEditUserNotification
    data object UserRemovedSuccessfully : OrgEditUserNotification

    data object LastAdmin : OrgEditUserNotification
    data object UserNotInOrganization : OrgEditUserNotification
    data object OrganizationNotFound : OrgEditUserNotification
    data object InvalidPermission : OrgEditUserNotification
}

/**
 * orgId and vetId are fixed for the model's lifetime, so every request targets this one member.
 */
class OrgEditUserInfoViewModel(
    private val orgId: Uuid,
    private val vetId: Uuid
) : ScreenModel, KoinComponent, NotificationProducer<OrgEditUserNotification> by DefaultNotificationProducer<OrgEditUserNotification>() {

    private val api by inject<IncloudApi>()
    private val logger = orgControlDashboard.getLogger(this::class)
    private val authManager by inject<AuthenticationManager>()

    // Data State
    private val _veterinarian = MutableStateFlow(OrgVeterinarianUiModel.empty())
    /**
     * Holds the empty model until loadData finds the member; if the member is absent from the list
     * it stays empty.
     */
    val veterinarian: StateFlow<OrgVeterinarianUiModel> = _veterinarian.asStateFlow()

    // Draft State for Permission
    private val _draftPermission = MutableStateFlow<OrganizationUserPermissionType?>(null)
    /**
     * Null until a load succeeds; savePermissionChanges does nothing while it is null.
     */
    val draftPermission: StateFlow<OrganizationUserPermissionType?> = _draftPermission.asStateFlow()

    // UI State
    private val _isLoading = MutableStateFlow(false)
    /**
     * Set true at the start of each request coroutine and false at its end.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Computed Property: whether the edited user is the logged-in user
    val isCurrentUser: StateFlow<Boolean> = authManager.currentUserId
        .map { currentId -> vetId.toString() == currentId }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    // Computed Property: Has Changes (Permission diff)
    val hasChanges: StateFlow<Boolean> = combine(_veterinarian, _draftPermission) { vet, draft ->
        val realPermission = if (vet.isAdmin) {
            // Admin maps to OWNER and anyone else to USER, the same mapping resetDraftToRealValue
            // uses.
            OrganizationUserPermissionType.OWNER
        } else {
            OrganizationUserPermissionType.USER
        }
        // Example: an admin member with a USER draft gives true; a null draft, or an OWNER draft
        // for that admin, gives false.
        draft != null && draft != realPermission
    }.stateIn(screenModelScope, SharingStarted.WhileSubscribed(), false)

    /**
     * Loading starts on construction, so the screen gets data without calling anything.
     */
    init {
        loadData()
    }

    /**
     * Fetches the organization's member list and replaces the member and draft; the draft is
     * overwritten on every successful find, discarding any unsaved selection.
     */
    private fun loadData() {
        screenModelScope.launch {
            _isLoading.update { true }

            // API returns the full list, so we fetch and find the specific user.
            val response = api.getListUsersOrganization(orgId)

            // Success and error are checked independently; if the member is not in the list, no
            // state changes.
            response.success?.let { success ->
                // Find the specific vet
                val foundVet = success.users.find { it.userId == vetId }
                if (foundVet != null) {
                    val mappedVet = foundVet.toUiModel()
                    _veterinarian.update { mappedVet }

                    // Initialize draft permission with current real permission
                    resetDraftToRealValue(mappedVet)
                }
            }

            // On failure the previous member and draft are kept and only a log entry is written.
            response.error?.let { error ->
                logger.e { "Failed to load user info error = ${error.message}" }
            }

            _isLoading.update { false }
        }
    }

    // --- Actions ---

    fun onPermissionSelected(type: OrganizationUserPermissionType) {
        _draftPermission.update { type }
    }

    /**
     * Saves the changed permission.
     */
    fun savePermissionChanges() {
        // With no draft there is nothing to send, so no request or loading change happens.
        val pendingChange = _draftPermission.value ?: return

        screenModelScope.launch {
            _isLoading.update { true }
            val response = api.editUserPermissionInOrganization(orgId, vetId, pendingChange)

            // loadData launches its own coroutine, so this block does not wait for the reload
            // before continuing.
            response.success?.let {
                emitNotification(OrgEditUserNotification.PermissionUpdatedSuccessfully)
                loadData() // Reload to ensure consistency
            }

            // Only endpoint errors carry a typed cause; any other error skips the notification but
            // still reverts and logs.
            response.error?.let { error ->
                (error as? ApiError.EndpointError)?.cause?.let { cause ->
                    when (cause) {
                        EditUserPermissionInOrganizationError.InvalidPermission -> {
                            emitNotification(OrgEditUserNotification.InvalidPermission)
                        }

                        EditUserPermissionInOrganizationError.LastAdmin -> {
                            emitNotification(OrgEditUserNotification.LastAdmin)
                        }

                        EditUserPermissionInOrganizationError.OrganizationNotFound -> {
                            emitNotification(OrgEditUserNotification.OrganizationNotFound)
                        }

                        EditUserPermissionInOrganizationError.UserNotInOrganization -> {
                            emitNotification(OrgEditUserNotification.UserNotInOrganization)
                        }
                    }
                }
                // Resets the draft to the permission derived from the loaded member, which makes
                // hasChanges false again.
                resetDraftToRealValue(_veterinarian.value) // Revert on error
                logger.e { "Failed to update user permission error = ${error.message}" }
            }
            _isLoading.update { false }
        }
    }

    /**
     * Removes the user. If removing self, updates AuthManager immediately.
     */
    fun removeUser(onSuccess: () -> Unit) {
        screenModelScope.launch {
            _isLoading.update { true }
            val response = api.removeUserFromOrganization(orgId, vetId)

            response.success?.let {
                // Reads the current value, which starts false until the authentication flow emits
                // a user id.
                if (isCurrentUser.value) {
                    // Make sure the user isn't authorized anymore
                    val manager = authManager
                    // The token is refreshed first, then the access option is cleared.
                    manager.refreshToken()
                    manager.changeAccessOption(null)
                }
                // The caller's callback runs before the success notification is emitted.
                onSuccess()
                emitNotification(OrgEditUserNotification.UserRemovedSuccessfully)
            }

            // Removal errors map onto the same notifications as permission errors, minus
            // InvalidPermission; no state is reverted here.
            response.error?.let { error ->
                (error as? ApiError.EndpointError)?.cause?.let { cause ->
                    when (cause) {
                        RemoveUserFromOrganizationError.LastAdmin -> {
                            emitNotification(OrgEditUserNotification.LastAdmin)
                        }

                        RemoveUserFromOrganizationError.OrganizationNotFound -> {
                            emitNotification(OrgEditUserNotification.OrganizationNotFound)
                        }

                        RemoveUserFromOrganizationError.UserNotInOrganization -> {
                            emitNotification(OrgEditUserNotification.UserNotInOrganization)
                        }
                    }
                }
                logger.e { "Failed to remove user error = ${error.message}" }
            }
            _isLoading.update { false }
        }
    }

    /**
     * Shared by loading and by failed saves; after it runs, the draft equals the derived
     * permission, so hasChanges is false.
     */
    private fun resetDraftToRealValue(uiModel: OrgVeterinarianUiModel) {
        val realPermission = if (uiModel.isAdmin) {
            OrganizationUserPermissionType.OWNER
        } else {
            OrganizationUserPermissionType.USER
        }
        _draftPermission.update { realPermission }
    }
}
