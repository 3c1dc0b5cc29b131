/*
 * Loads the organization dashboard by fetching organization info and its user list concurrently,
 * then publishing the organization, its logo state and whether the current user is an owner into
 * the view model's state, with the loading flag raised for the whole run.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

private suspend fun OrgDashboardControlViewModel.loadData(scope: CoroutineScope) {
    _isLoading.update { true }

    val currentUserId = authManager.currentUserId.value

    // Both requests start before either await, so they run in parallel.
    val orgInfoDeferred = scope.async { fetchOrganizationInfo() }
    val orgUsersDeferred = scope.async { fetchOrganizationUsers() }

    orgInfoDeferred.await().apply {
        success?.let { response ->
            val dto = response.organization
            _orgInfo.update { dto }
            // A null or blank imageUrl gives NoLogo.
            _logoState.update {
                dto.imageUrl
                    ?.takeIf { it.isNotBlank() }
                    ?.let { url -> LogoState.Ready(url) }
                    ?: LogoState.NoLogo
            }
        }
        error?.run {
            emitNotification(OrgDashboardControlNotification.FailedToLoadOrgInfos)
            logger.e { "Error to retrieve organization infos: $message" }
        }
    }

    orgUsersDeferred.await().apply {
        success?.let { response ->
            val currentUser = response.users.firstOrNull {
                it.userId.toString() == currentUserId
            }
            // False when the current user is missing from the list or is not OWNER.
            _isAdmin.update {
                currentUser?.permission == OrganizationUserPermissionType.OWNER
            }
        }
    }

    _isLoading.update { false }
}
