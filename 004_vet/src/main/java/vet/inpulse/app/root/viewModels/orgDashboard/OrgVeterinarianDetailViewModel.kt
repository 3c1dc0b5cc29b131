/*
 * Loads an organization's user list for a screen and exposes it as read-only state flows, along
 * with a loading flag and whether the signed-in user is the organization's owner. loadData runs on
 * the screen's scope, fetches users through the injected API and maps them to UI models. An error
 * result emits a notification, while thrown exceptions are only logged. Loading starts from init
 * and can be triggered again by calling loadData.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import vet.inpulse.app.root.screens.orgDashboard.orgControlDashboard
import vet.inpulse.app.root.views.orgDashboard.vet.OrgVeterinarianUiModel
import vet.inpulse.app.root.views.orgDashboard.vet.toUiModel
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType
import kotlin.uuid.Uuid

class OrgVeterinarianDetailViewModel(
    private val orgId: Uuid,
) : ScreenModel, KoinComponent, NotificationProducer<OrgVeterinarianDetailNotification> by DefaultNotificationProducer<OrgVeterinarianDetailNotification>() {
    val api: IncloudApi by inject()
    private val authManager: AuthenticationManager by inject()
    private val logger = orgControlDashboard.getLogger(this::class)

    private val _veterinarians = MutableStateFlow<List<OrgVeterinarianUiModel>>(emptyList())
    val veterinarians = _veterinarians.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _isAdmin = MutableStateFlow(false)
    val isAdmin = _isAdmin.asStateFlow()

    init {
        loadData()
    }

    fun loadData() {
        screenModelScope.launch {
            _isLoading.update { true }


            // The user id is read once, before the request, so a sign-in change while the call is
            // in flight is not seen by this load.
            val myId = authManager.currentUserId.value
            try {
                val usersResultDeferred = async {
                    api.getListUsersOrganization(orgId)
                }

                val usersResult = usersResultDeferred.await()
                // Success and error are checked independently; if both are null, the list and
                // owner flag keep their previous values.
                usersResult.success?.let {
                    val uiModels = it.users.map { user -> user.toUiModel() }
                    _veterinarians.update { uiModels }

                    // Check admin status
                    val me = it.users.firstOrNull { user -> user.userId.toString() == myId.toString() }
                    // Only OWNER counts; a user missing from the list gives null and so false.
                    _isAdmin.update { me?.permission == OrganizationUserPermissionType.OWNER }
                }
                usersResult.error?.let {
                    emitNotification(OrgVeterinarianDetailNotification.FailedToLoadVeterinariansList)
                    logger.e { "Failed to load veterinarians list error = ${it.message}" }
                }
            } catch (e: Exception) {
                logger.e(e) { "Unexpected error loading veterinarians" }
            } finally {
                // Runs on success, error result or exception, so the loading flag never stays
                // true.
                _isLoading.update { false }
            }
        }
    }
}
