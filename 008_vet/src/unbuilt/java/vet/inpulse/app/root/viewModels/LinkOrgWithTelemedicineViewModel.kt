/*
 * Links an organization to a telemedicine central, either by checking whether it may join the
 * Inpulse central or by sending a reference code for another central. The UI reads the typed code
 * and a loading flag as state flows, writes the code through updateOtherCentralId, then calls
 * onAdvance with the chosen option. Each network path raises the loading flag before its call and
 * lowers it in each handled result branch. On success it hands an organization id to the caller's
 * callback; otherwise it emits a notification through the delegated producer or only logs.
 */
package vet.inpulse.app.root.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.appLogModule
import vet.inpulse.app.root.views.createNewOrg.TelemedicineChoice
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.LinkWithOtherTelemedicineCentralResult
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.toUuid

/**
 * The organization id is fixed for the lifetime of the screen model, and every request made here
 * targets it.
 */
class LinkOrgWithTelemedicineViewModel(private val orgId: Uuid) : ScreenModel, 
    KoinComponent, 
    NotificationProducer<LinkOrgWithTelemedicineNotification> by DefaultNotificationProducer() {

    private val api: IncloudApi by inject()
    private val logger: LoggerInterface = appLogModule.getLogger(this::class)

    private val _otherCentralId = MutableStateFlow("")
    val otherCentralId: StateFlow<String> = _otherCentralId.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun updateOtherCentralId(id: String) {
        _otherCentralId.update { id }
    }

    fun onAdvance(selectedLinkType: TelemedicineChoice, onSuccess: (Uuid) -> Unit) {
        val otherId = _otherCentralId.value
        
        when (selectedLinkType) {
            // This path ignores the typed reference code and needs no input before the request
            // starts.
            TelemedicineChoice.INPULSE -> checkCanLinkAndAdvance(onSuccess)
            TelemedicineChoice.OTHER -> {
                // A blank reference code is ignored
                if (otherId.isBlank()) return
                linkWithOtherCentral(orgId, otherId, onSuccess)
            }
            // No request, no loading change and no callback, so choosing no telemedicine does not
            // advance the screen through this method.
            TelemedicineChoice.NONE -> { }
        }
    }

    private fun checkCanLinkAndAdvance(onSuccess: (Uuid) -> Unit) {
        screenModelScope.launch {
            _isLoading.update { true }
            api.canLinkOrganizationToTelemedicineCentral(orgId)
                .onSuccess {
                    _isLoading.update { false }
                    // The id given to the callback is taken from the response and converted to a
                    // Uuid, not reused from orgId.
                    if (it.request.canLink) onSuccess(it.request.organizationId.toUuid())
                    else {
                        emitNotification(LinkOrgWithTelemedicineNotification.TelemedicineLinkNotAvailableForThisOrg)
                        logger.e { "Org $orgId cannot link to Inpulse Telemedicine" }
                    }
                }

                .onError {
                    _isLoading.update { false }
                    // A transport or unexpected failure only logs, so the user sees loading stop
                    // with no notification.
                    logger.e { "Error checking canLink: $it" }
                }
        }
    }

    /**
     * The orgId parameter shadows the property; onAdvance passes the property's value.
     */
    private fun linkWithOtherCentral(orgId: Uuid, code: String, onSuccess: (Uuid) -> Unit) {
        screenModelScope.launch {
            _isLoading.update { true }
            api.linkWithOtherTelemedicineCentral(orgId, code)
                .onSuccess { 
                    _isLoading.update { false }
                    // The callback runs before the success notification is emitted.
                    onSuccess(it.request.organizationId)
                    emitNotification(LinkOrgWithTelemedicineNotification.TelemedicineLinked)
                    logger.d { "link with other central onSuccess" }
                }
                .onEndpointError { 
                    _isLoading.update { false }
                    // Each known endpoint error maps to its own user-facing notification.
                    when (val reason = it) {
                        LinkWithOtherTelemedicineCentralResult.Error.InvalidReferenceCode -> emitNotification(LinkOrgWithTelemedicineNotification.InvalidReferenceCode)
                        LinkWithOtherTelemedicineCentralResult.Error.AlreadyLinked -> emitNotification(LinkOrgWithTelemedicineNotification.OrgAlreadyLinked)
                    }
                    logger.e { "link with other central onEndpointError ERROR = $it" }
                }
                .onError {
                    _isLoading.update { false }
                    // As in the eligibility check, a generic failure only ends loading and logs.
                    logger.e { "link with other central onError ERROR = $it" }
                }
        }
    }

}
