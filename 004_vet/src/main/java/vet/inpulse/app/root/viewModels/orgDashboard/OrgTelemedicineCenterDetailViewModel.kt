/*
 * Backs an organization detail screen that shows its linked telemedicine centers and report email
 * addresses, and whether the signed-in user may edit them. Construction triggers loadData, which
 * requests centers, emails and users from IncloudApi at the same time and publishes each result
 * into its own StateFlow, exposed read-only. The two actions, removing a report email and
 * unlinking a center, are gated on the isAdmin flag computed by loadData. Each calls the API and
 * then re-fetches only the affected list through a private helper. Typed endpoint failures become
 * notifications emitted through the delegated producer, and every error is logged.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.root.screens.orgDashboard.orgControlDashboard
import vet.inpulse.app.root.views.orgDashboard.telemed.OrgTelemedicineCenter
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType
import vet.inpulse.core.client.apis.incloud.RemoveOrganizationReportEmailError
import vet.inpulse.core.client.apis.incloud.UnLinkTelemedicineCenterFromOrganizationResult

/**
 * Each error object mirrors one endpoint error case that removeReportEmail or
 * unlinkTelemedicineCenter maps, plus one success notice for unlinking.
 */
sealed class OrgTelemedicineDetailNotification : AppNotification {
    // Error Cases
    data object EmailNotFound : OrgTelemedicineDetailNotification()
    data object OrganizationNotFound : OrgTelemedicineDetailNotification()
    data object InvalidEmail : OrgTelemedicineDetailNotification()
    data object DeviceLinkedToTelemedicineCentral : OrgTelemedicineDetailNotification()
    data object LastOrganizationComodato : OrgTelemedicineDetailNotification()

    // Success Cases
    data object TelemedicineUnlinkedSuccessfully : OrgTelemedicineDetailNotification()
}

/**
 * orgId is fixed for the model's lifetime and is passed to every API call it makes.
 */
class OrgTelemedicineCenterDetailViewModel(
    private val orgId: Uuid
) : KoinComponent, ScreenModel,
    NotificationProducer<OrgTelemedicineDetailNotification> by DefaultNotificationProducer<OrgTelemedicineDetailNotification>() {

    /**
     * Resolved lazily from Koin on first access, and init calls loadData right away, so the
     * dependencies must be registered before the model is built.
     */
    private val api: IncloudApi by inject()
    private val authManager : AuthenticationManager by inject()
    private val logger = orgControlDashboard.getLogger(this::class)

    // --- UI State ---
    private val _registeredEmails = MutableStateFlow<List<String>>(emptyList())
    val registeredEmails = _registeredEmails.asStateFlow()

    private val _telemedicineCenters = MutableStateFlow<List<OrgTelemedicineCenter>>(emptyList())
    val telemedicineCenters = _telemedicineCenters.asStateFlow()

    /**
     * Shared by loadData and unlinkTelemedicineCenter, so whichever finishes first turns the
     * indicator off even if the other is still running.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    // Loading State for specific actions
    private val _isRemovingEmail = MutableStateFlow<String?>(null) // Stores email currently being deleted

    // Whether the current user owns the organization
    private val _isAdmin = MutableStateFlow(false)
    /**
     * Stays false until the users request in loadData succeeds, so actions invoked before that are
     * silently ignored.
     */
    val isAdmin = _isAdmin.asStateFlow()

    init {
        loadData()
    }

    fun loadData() {
        screenModelScope.launch {
            _isLoading.update { true }
            // Read once when loading starts, so a user change during the requests is not picked up
            // here.
            val myId = authManager.currentUserId.value
            // 1. Fire all requests in parallel using async
            try {
                // All three requests are started before any await, so they overlap and the wait is
                // roughly that of the slowest. An exception thrown by any of them surfaces at its
                // await, which skips the remaining state updates while the finally block still
                // clears isLoading.
                val centersDeferred = async { api.getTelemedicineCentersFromOrganization(orgId) }
                val emailsDeferred = async { api.listOrganizationReportEmails(orgId) }
                val usersDeferred = async { api.getListUsersOrganization(orgId) }

                // 2. Await and update state for Centers
                val centersResponse = centersDeferred.await()
                // Success and error are checked separately, and on error the previous list is kept
                // rather than cleared, so a failed reload leaves the earlier data on screen.
                if (centersResponse.success != null) {
                    // Only id and name are carried into the UI model. An empty success list
                    // replaces the current centers with an empty list.
                    val basicInfo = centersResponse.success!!.map { telemedicineCenter ->
                        OrgTelemedicineCenter(
                            id = telemedicineCenter.id,
                            name = telemedicineCenter.name
                        )
                    }
                    _telemedicineCenters.update { basicInfo }
                }
                if (centersResponse.error != null) {
                    logger.e { "Failed to load telemedicine centers error = ${centersResponse.error?.message}" }
                }

                // 3. Await and update state for Emails
                val emailsResponse = emailsDeferred.await()
                if (emailsResponse.success != null) {
                    _registeredEmails.update { emailsResponse.success!!.emails }
                }
                if (emailsResponse.error != null) {
                    logger.e { "Failed to load emails error = ${emailsResponse.error?.message}" }
                }

                // 4. Await and Determine Admin Status
                val usersResponse = usersDeferred.await()
                // If the users request fails, isAdmin keeps whatever value it had before this
                // load.
                if (usersResponse.success != null) {
                    // Compares the string form of each userId with the current id. If nothing
                    // matches, for example when the user is not a member, me is null and the check
                    // below yields false.
                    val me = usersResponse.success!!.users.find { it.userId.toString() == myId }
                    // If permission is OWNER, grant Admin
                    _isAdmin.update { me?.permission == OrganizationUserPermissionType.OWNER }
                }

            } finally {
                // 5. Turn off loading regardless of success or error
                _isLoading.update { false }
            }
        }
    }

    // --- Actions ---

    fun removeReportEmail(email: String) {
        // Double check permission before allowing the API call
        if (!_isAdmin.value) return

        screenModelScope.launch {
            _isRemovingEmail.update { email }

            val result = api.removeOrganizationReportEmail(orgId, email)

            // On success only the email list is re-fetched; centers and admin status are left as
            // they are.
            if (result.success != null) {
                fetchReportEmails()
            } else if (result.error is ApiError.EndpointError) {
                val error = (result.error as ApiError.EndpointError).cause
                if (error != null) {
                    when(error){
                        RemoveOrganizationReportEmailError.EmailNotFound -> emitNotification(OrgTelemedicineDetailNotification.EmailNotFound)
                        RemoveOrganizationReportEmailError.InvalidEmail -> emitNotification(OrgTelemedicineDetailNotification.InvalidEmail)
                        RemoveOrganizationReportEmailError.OrganizationNotFound -> emitNotification(OrgTelemedicineDetailNotification.OrganizationNotFound)
                    }
                }
            }
            // Runs for every failure, including those already turned into a notification above, so
            // each failure is logged exactly once.
            if(result.error!=null){
                logger.e { "Failed to remove email error = ${result.error?.message}" }
            }
            _isRemovingEmail.update { null }
        }
    }

    fun unlinkTelemedicineCenter(groupId: Uuid) {
        if (!_isAdmin.value) return

        screenModelScope.launch {
            _isLoading.update { true }
            // Unlinking reuses the screen-wide isLoading flag, while email removal does not touch
            // it.
            val result = api.unLinkTelemedicineCenterFromOrganization(orgId,groupId)

            // The center list is refreshed before the success notice is emitted, so the list is
            // already current when the notice reaches the UI.
            if (result.success != null) {
                // Refresh the specific list after unlinking
                fetchTelemedicineCenters()
                emitNotification(OrgTelemedicineDetailNotification.TelemedicineUnlinkedSuccessfully)
            } else if (result.error is ApiError.EndpointError){
                val error = (result.error as ApiError.EndpointError).cause
                if (error != null) {
                    when(error){
                        UnLinkTelemedicineCenterFromOrganizationResult.Error.DeviceLinkedToTelemedicineCentral -> emitNotification(
                            OrgTelemedicineDetailNotification.DeviceLinkedToTelemedicineCentral
                        )
                        UnLinkTelemedicineCenterFromOrganizationResult.Error.LastOrganizationComodato -> emitNotification(
                            OrgTelemedicineDetailNotification.LastOrganizationComodato
                        )
                    }
                }
            }
            if(result.error!=null){
                logger.e { "Failed to unlink telemedicine center error = ${result.error?.message}" }
            }
            _isLoading.update { false }
        }
    }

    // --- Helpers to refresh UI after actions ---

    private suspend fun fetchTelemedicineCenters() {
        // Same mapping as the centers step in loadData, but run on its own. A failure logs and
        // keeps the current list.
        val response = api.getTelemedicineCentersFromOrganization(orgId)
        if (response.success != null) {
            val basicInfo = response.success!!.map { telemedicineCenter ->
                    OrgTelemedicineCenter(
                        id = telemedicineCenter.id,
                        name = telemedicineCenter.name
                    )
            }
            _telemedicineCenters.update { basicInfo }
        }
        if (response.error != null) {
            logger.e { "Failed to load telemedicine centers error = ${response.error?.message}" }
        }
    }

    /**
     * Re-reads the whole list from the server instead of dropping the entry locally, so the UI
     * matches the server's state after the delete.
     */
    private suspend fun fetchReportEmails() {
        val response = api.listOrganizationReportEmails(orgId)
        if (response.success != null) {
            _registeredEmails.update { response.success!!.emails }
        }
        if (response.error != null) {
            logger.e { "Failed to load emails error = ${response.error?.message}" }
        }
    }
}
