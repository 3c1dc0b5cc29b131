/*
 * Drives a screen that links an organization to a telemedicine center. The UI passes typed text to
 * updateReferenceCode, and onAdvance sends that code, or null when it is blank, to
 * IncloudApi.linkTelemedicineCenter on the screen-model coroutine scope. isLoading is raised
 * before the request and lowered in each result branch. Success and each endpoint error are
 * reported as notifications through the delegated producer, and also through caller-supplied
 * callbacks where a next step exists. Other errors are only logged.
 */
package vet.inpulse.app.root.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.LinkTelemedicineCenterResult
import vet.inpulse.shared.log.LoggerInterface

class LinkOrgWithTelemedicineViewModel(
    private val orgId: Uuid,
) : ScreenModel,
    KoinComponent,
    NotificationProducer<LinkOrgWithTelemedicineNotification> by DefaultNotificationProducer<LinkOrgWithTelemedicineNotification>() {
    private val api: IncloudApi by inject()
    private val logger: LoggerInterface = appLogModule.getLogger(this::class)

    /**
     * Holds the raw text as typed. It is not trimmed or validated here; it is only checked for
     * blankness when advancing.
     */
    private val _referenceCode = MutableStateFlow("")
    val referenceCode: StateFlow<String> = _referenceCode.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun updateReferenceCode(code: String) {
        _referenceCode.update { code }
    }

    fun onAdvance(
        onSuccess: (Uuid) -> Unit,
        onAsaasRequired: (Uuid, String?) -> Unit,
    ) {
        // A blank or whitespace-only code such as "  " becomes null, so the request then carries
        // no referral code.
        val referenceCode = _referenceCode.value.ifBlank { null }
        tryLinkTelemedicineCenter(orgId, referenceCode, onSuccess, onAsaasRequired)
    }

    private fun tryLinkTelemedicineCenter(
        orgId: Uuid,
        referenceCode: String?,
        onSuccess: (Uuid) -> Unit,
        onAsaasRequired: (Uuid, String?) -> Unit,
    ) {
        screenModelScope.launch {
            // Set to true before the request; each of the three result branches below sets it back
            // to false.
            _isLoading.update { true }

            api
                .linkTelemedicineCenter(
                    orgId = orgId,
                    referralCode = referenceCode,
                ).onSuccess { success ->
                    _isLoading.update { false }
                    emitNotification(LinkOrgWithTelemedicineNotification.TelemedicineLinked)
                    // Prefers the organization id returned by the server and falls back to the
                    // constructor's orgId when that id is null.
                    onSuccess(success.organizationId ?: orgId)
                    logger.d { "linkTelemedicineCenter onSuccess" }
                }.onEndpointError { content ->
                    _isLoading.update { false }

                    when (content) {
                        LinkTelemedicineCenterResult.Error.InvalidReferenceCode ->
                            emitNotification(LinkOrgWithTelemedicineNotification.InvalidReferenceCode)

                        LinkTelemedicineCenterResult.Error.NoPremiumPrivileges ->
                            emitNotification(LinkOrgWithTelemedicineNotification.NoPremiumPrivileges)

                        LinkTelemedicineCenterResult.Error.AlreadyLinked ->
                            emitNotification(LinkOrgWithTelemedicineNotification.OrgAlreadyLinked)

                        LinkTelemedicineCenterResult.Error.MissingPaymentAccount -> {
                            emitNotification(LinkOrgWithTelemedicineNotification.MissingPaymentAccount)
                            // This is the only endpoint error that also invokes a callback besides
                            // the notification. It passes the same orgId and the possibly null
                            // code that were sent.
                            onAsaasRequired(orgId, referenceCode)
                        }
                    }

                    logger.e { "linkTelemedicineCenter onEndpointError: $content" }
                }.onError { it ->
                    _isLoading.update { false }
                    logger.e { "linkTelemedicineCenter onError: $it" }
                }
        }
    }
}
