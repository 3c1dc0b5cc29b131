/*
 * Holds the serial number and organization name typed into a form as state flows, derives a
 * blank-field check from each, and sends both to the cloud API to create an organization. On
 * success it refreshes the auth token, clears the API client's token, publishes the new
 * organization id on the event bus and passes it to the caller's callback. A device-validation
 * error or a failed token refresh emits a notification instead. Loading is switched on before the
 * request and off again once any response arrives.
 */
package vet.inpulse.app.root.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.CreateOrganizationResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.shared.models.fromString

@OptIn(ExperimentalUuidApi::class)
class CreateNewOrgDeviceSerialNumberViewModel: ScreenModel, KoinComponent, NotificationProducer<DeviceSerialNumberNotification> by DefaultNotificationProducer<DeviceSerialNumberNotification>() {

    private val api: IncloudApi by inject()
    private val orgCreationEvents: OrganizationCreationEventBus by inject()
    private val authenticationManager: AuthenticationManager by inject()

    private val _deviceSerialNumber = MutableStateFlow("")
    val deviceSerialNumber = _deviceSerialNumber.asStateFlow()

    private val _organizationName = MutableStateFlow("")
    val organizationName = _organizationName.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * Started eagerly with a default state, so the value follows the input before any UI collects
     * it; each validation flow sets only its own flag and leaves the other at its default.
     */
    val serialNumberValidation = _deviceSerialNumber
        .map { serial -> CreateNewOrgValidationState(serialNumberIsEmpty = serial.isBlank()) }
        .stateIn(screenModelScope, SharingStarted.Eagerly, CreateNewOrgValidationState())

    val organizationNameValidation = _organizationName
        .map { name -> CreateNewOrgValidationState(organizationNameIsEmpty = name.isBlank()) }
        .stateIn(screenModelScope, SharingStarted.Eagerly, CreateNewOrgValidationState())

    fun updateDeviceSerialNumber(newSerial: String) {
        _deviceSerialNumber.update { newSerial }
    }

    fun updateOrganizationName(newName: String) {
        _organizationName.update { newName }
    }

    fun registerBasicInfo(
        onSuccess: (orgId: Uuid) -> Unit
    ) {
        // The request runs in the screen model's scope, so it is cancelled along with the screen
        // model.
        screenModelScope.launch {
            _isLoading.update { true }
            // Sends the current field values as they are at call time; the validation flows are
            // not consulted here.
            val response = api.createOrganization(_organizationName.value, _deviceSerialNumber.value)
            response.success?.let { success ->
                _isLoading.update { false }
                val orgId = Uuid.fromString(success.request.organizationId)

                // The caller's onSuccess and the bus event happen only after the token refresh
                // succeeds; if it fails, the organization exists but the caller gets only a
                // notification.
                authenticationManager.refreshToken()
                    .onSuccess {
                        api.clearToken()

                        // inform other parts of the app that an organization was created
                        orgCreationEvents.emitSuccess(orgId)

                        onSuccess(orgId)
                    }
                    .onFailure {
                        emitNotification(DeviceSerialNumberNotification.FailedToClearToken)
                    }
            }
            (response.error as? ApiError.EndpointError<*>)?.cause?.let { cause ->
                _isLoading.update { false }
                // Endpoint error causes are cast to the create-organization error type, and
                // DeviceNotValid becomes a user notification.
                when(cause as CreateOrganizationResponse.Error) {
                    CreateOrganizationResponse.Error.DeviceNotValid -> {
                        emitNotification(
                            DeviceSerialNumberNotification.DeviceNotValid
                        )
                    }
                }
            }

            // disable loading state on any error
            response.error?.let {
                // Error responses not handled above still clear the loading flag, so the spinner
                // does not stay on.
                _isLoading.update { false }
            }
        }
    }
}
