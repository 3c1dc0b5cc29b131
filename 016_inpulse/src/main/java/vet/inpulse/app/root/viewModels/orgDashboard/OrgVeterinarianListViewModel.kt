/*
 * Loads the members of one organization for a list screen and works out whether the signed-in user
 * owns that organization. The adapter's loader calls the API and emits the user list on success.
 * On error it emits an empty list and a notification. isAdmin is set as a side effect of that same
 * load, so it stays false until a load succeeds.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.appLogModule
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudOrganizationUserDTO
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType
import vet.inpulse.shared.log.LoggerInterface

class OrgVeterinarianListViewModel(
    private val orgId: Uuid,
) : BaseListViewModel<Uuid, IncloudOrganizationUserDTO, Unit, Unit, Unit>(),
    NotificationProducer<OrgVeterinarianDetailNotification> by DefaultNotificationProducer<OrgVeterinarianDetailNotification>() {
    val api: IncloudApi by inject()
    private val authManager: AuthenticationManager by inject()

    private val logger: LoggerInterface = appLogModule.getLogger(this::class)

    // True when the current user is an owner of the organization
    private val _isAdmin = MutableStateFlow(false)
    val isAdmin = _isAdmin.asStateFlow()

    /**
     * The filter lambda keeps every user and the transform returns the source unchanged, so the
     * list appears exactly as fetched.
     */
    override val adapter = FilteredListAdapter<IncloudOrganizationUserDTO, Unit, Unit, Unit>(
        screenModelScope,
        Unit,
        Unit,
        { _, _ ->
            flow {
                // The user id is read once when the flow is collected, so a later sign-in change
                // only takes effect on the next load.
                val myId = authManager.currentUserId.value
                api.getListUsersOrganization(orgId)
                    .onSuccess {
                        // Ids are matched by their string forms; when no user matches, iAmOwner is
                        // null and the check below yields false.
                        val iAmOwner = it.users.find { user -> user.userId.toString() == myId.toString() }
                        _isAdmin.update { iAmOwner?.permission == OrganizationUserPermissionType.OWNER }
                        emit(it.users)
                    }
                    .onError { err ->
                        emit(listOf())
                        emitNotification(OrgVeterinarianDetailNotification.FailedToLoadVeterinariansList)
                        logger.e { "Failed to load veterinarians list error = ${err.message}" }
                    }
            }
        },
        { _, _ -> true },
        { _, source -> source },
        AppDispatchers.io,
        AppDispatchers.computation,
    )
}
