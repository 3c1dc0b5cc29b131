/*
 * Holds the form state for adding a report email to one organization and submits it through the
 * injected IncloudApi. Typed text goes into _emailToRegister, from which isEmailInvalid and
 * canSendInvite are derived eagerly in screenModelScope. addReportEmail reads that same flow,
 * raises _isLoading around the request, and reports each outcome as an OrgNotificationEvent
 * through the delegated notification producer.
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
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.root.screens.orgDashboard.orgControlDashboard
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.EmailValidator
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.AddOrganizationReportEmailError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.shared.log.LoggerInterface
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
class OrgNotificationViewModel(
    private val orgId: Uuid
) : ScreenModel, KoinComponent, NotificationProducer<OrgNotificationEvent> by DefaultNotificationProducer<OrgNotificationEvent>() {

    private val api: IncloudApi by inject()

    private val logger: LoggerInterface = orgControlDashboard.getLogger(this::class)

    private val _emailToRegister = MutableStateFlow("")
    val emailToRegister: StateFlow<String> = _emailToRegister.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Blank input is not flagged as invalid, only non-blank text that fails validation
    val isEmailInvalid: StateFlow<Boolean> = _emailToRegister
        .map { it.isNotBlank() && !EmailValidator.isValidEmail(it) }
        .distinctUntilChanged()
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /**
     * True only when the text is non-blank, passes validation and no request is running; for
     * example, a valid address typed while loading still yields false. Eager sharing keeps .value
     * current even with no collectors.
     */
    val canSendInvite: StateFlow<Boolean> = combine(_emailToRegister, isEmailInvalid, _isLoading) { email, invalid, loading ->
        email.isNotBlank() && !invalid && !loading
    }.stateIn(
        scope = screenModelScope,
        started = SharingStarted.Eagerly,
        initialValue = false,
    )

    fun onEmailToRegisterChanged(email: String) = _emailToRegister.update { email }

    fun addReportEmail() {
        // This check rejects only text flagged by isEmailInvalid, so blank text is not stopped
        // here; canSendInvite is the flow that also accounts for blank input and an in-flight
        // request.
        if (isEmailInvalid.value) return

        screenModelScope.launch {
            _isLoading.update { true }

            // The email is read when the coroutine runs, not when addReportEmail was called.
            api
                .addOrganizationReportEmail(orgId, _emailToRegister.value)
                .apply {
                    success?.let {
                        // Clearing the field also drives isEmailInvalid and canSendInvite back to
                        // false through their derived flows.
                        _emailToRegister.update { "" }
                        emitNotification(OrgNotificationEvent.EmailRegisteredSuccessfully)
                    }
                    (error as? ApiError.EndpointError<*>)?.let { endpointError ->
                        endpointError.cause?.let {
                            // Each of the three endpoint error causes maps to the
                            // OrgNotificationEvent of the same name.
                            when (it as AddOrganizationReportEmailError) {
                                AddOrganizationReportEmailError.AlreadyExists -> emitNotification(OrgNotificationEvent.AlreadyExists)
                                AddOrganizationReportEmailError.InvalidEmail -> emitNotification(OrgNotificationEvent.InvalidEmail)
                                AddOrganizationReportEmailError.OrganizationNotFound -> emitNotification(
                                    OrgNotificationEvent.OrganizationNotFound
                                )
                            }
                        }
                    }
                    // Every error is logged, including endpoint errors that already produced a
                    // notification above.
                    error?.let {
                        logger.e { "Failed to register report email error = ${it.message}" }
                    }
                }
            // Runs after the result has been handled, which lets canSendInvite become true again
            // for the next entry.
            _isLoading.update { false }
        }
    }
}
