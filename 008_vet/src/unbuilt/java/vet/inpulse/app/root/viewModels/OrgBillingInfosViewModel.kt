/*
 * Collects an organization's billing details, prefills them from a customer lookup keyed by
 * document number, fills the address from a postal-code lookup, and submits them to link the
 * organization. The UI calls the update functions, which write private MutableStateFlows, and
 * reads their read-only views plus the derived flows isEmailInvalid, validationState and
 * canSubmit. A complete document triggers checkAsaasCustomer, which fills fields, sets
 * readOnlyFields and may start an auto-fill address lookup through searchAddressByZipCode.
 * isLoading is shared by the lookups and finalizeSetup, and it gates submission. finalizeSetup
 * reads whatever the fields hold at the moment it is called.
 */
package vet.inpulse.app.root.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.Uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.appLogModule
import vet.inpulse.app.root.views.createNewOrg.BillingEntityType
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.CepApi
import vet.inpulse.core.client.apis.CepApiGetAddressError
import vet.inpulse.core.client.apis.incloud.CheckCustomerInAsaasResponse
import vet.inpulse.core.client.apis.incloud.CreateCustomerAsaasDTO
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse

/**
 * Holds one private mutable flow per form field with a public read-only view; orgId is used only
 * by finalizeSetup, both in the link request and in the success callback.
 */
class OrgBillingInfosViewModel(
    private val orgId: Uuid,
) : ScreenModel, KoinComponent,
    NotificationProducer<OrgBillingInfosNotification> by DefaultNotificationProducer() {
    /**
     * Both APIs are injected lazily through Koin, so they are resolved on first use rather than at
     * construction.
     */
    private val cepApi: CepApi by inject()
    private val api: IncloudApi by inject()
    private val logger = appLogModule.getLogger(this::class)

    /**
     * Flags fields whose values came from the customer lookup, plus the district flag from the
     * postal-code lookup; clearAllFields resets it to defaults.
     */
    private val _readOnlyFields = MutableStateFlow(ReadOnlyBillingFields())
    val readOnlyFields = _readOnlyFields.asStateFlow()

    /**
     * Starts at NONE, for which updateBillingDocument allows up to 14 digits.
     */
    private val _billingEntityType = MutableStateFlow(BillingEntityType.NONE)
    val billingEntityType = _billingEntityType.asStateFlow()

    private val _billingDocument = MutableStateFlow("")
    val billingDocument = _billingDocument.asStateFlow()

    private val _billingName = MutableStateFlow("")
    val billingName = _billingName.asStateFlow()

    private val _billingEmail = MutableStateFlow("")
    val billingEmail = _billingEmail.asStateFlow()

    private val _billingPhone = MutableStateFlow("")
    val billingPhone = _billingPhone.asStateFlow()

    private val _zipCode = MutableStateFlow("")
    val zipCode = _zipCode.asStateFlow()

    private val _addressName = MutableStateFlow("")
    val addressName = _addressName.asStateFlow()

    private val _addressNumber = MutableStateFlow("")
    val addressNumber = _addressNumber.asStateFlow()

    private val _addressComplement = MutableStateFlow("")
    val addressComplement = _addressComplement.asStateFlow()

    private val _addressDistrict = MutableStateFlow("")
    val addressDistrict = _addressDistrict.asStateFlow()

    private val _selectedState = MutableStateFlow("")
    val selectedState = _selectedState.asStateFlow()

    private val _selectedCity = MutableStateFlow("")
    val selectedCity = _selectedCity.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * Flags only non-empty text without '@', so an empty field shows no error: "a" gives true, ""
     * and "a@" give false; Eagerly keeps the value current for canSubmit even with no UI
     * collector.
     */
    val isEmailInvalid = _billingEmail
        .map { email -> email.isNotBlank() && !email.contains('@') }
        .distinctUntilChanged()
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /**
     * Kept so that each new postal-code edit can cancel a lookup still running.
     */
    private var searchAddressJob: Job? = null

    private var autoFillAddressJob: Job? = null

    /**
     * Document validity only checks for 11 or 14 digits, whatever the entity type; combine passes
     * the five booleans positionally to the constructor, so reordering these lines changes which
     * flag each one sets.
     */
    val validationState =
        combine(
            billingName.map { it.isNotBlank() }.distinctUntilChanged(),
            billingDocument.map { it.length == 11 || it.length == 14 }.distinctUntilChanged(),
            billingPhone.map { it.isNotBlank() }.distinctUntilChanged(),
            billingEmail.map { it.isNotBlank() }.distinctUntilChanged(),
            addressName.map { it.isNotBlank() }.distinctUntilChanged(),
            ::OrgBillingFieldsValidationState
        ).stateIn(
            screenModelScope, SharingStarted.Eagerly, OrgBillingFieldsValidationState()
        )

    /**
     * True only when all five checks pass, the email contains '@' and no request is running, so a
     * lookup in progress disables submission.
     */
    val canSubmit = combine(
        validationState,
        isEmailInvalid,
        isLoading
    ) { isFormValid, isEmailInvalid, isLoading ->

        return@combine isFormValid.isNameValid &&
                isFormValid.isDocumentValid &&
                isFormValid.isEmailValid &&
                isFormValid.isPhoneValid &&
                isFormValid.isAddressValid &&
                !isEmailInvalid &&
                !isLoading
    }.stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /**
     * Strips everything but digits; for example "01310-100" becomes "01310100", which has 8 digits
     * and starts a lookup.
     */
    fun updateZipCode(newZipCode: String) {
        val digitsOnly = newZipCode.filter { it.isDigit() }

        _zipCode.update { digitsOnly }

        // Both jobs are cancelled on every edit so that a stale lookup result cannot overwrite the
        // address for a newer code.
        searchAddressJob?.cancel()
        autoFillAddressJob?.cancel()

        // Any length other than 8 leaves the address fields as they are.
        if (digitsOnly.length == 8) {
            searchAddressJob = screenModelScope.launch {
                _isLoading.update { true }
                try {
                    searchAddressByZipCode(digitsOnly, isAutoFill = false)
                } finally {
                    // Runs in finally so that cancellation by a later edit still clears the
                    // loading flag.
                    _isLoading.update { false }
                }
            }
        }
    }

    // An auto-fill keeps the number and complement taken from the customer record and stays silent on errors
    private suspend fun searchAddressByZipCode(
        cep: String, isAutoFill: Boolean
    ) {
        val result = cepApi.getAddress(cep)

        // Street, district, city and state are always overwritten; the district flag is true only
        // when the lookup returned a non-blank district.
        result.onSuccess { address ->
            _addressName.update { address.logradouro }
            _addressDistrict.update { address.bairro }
            _selectedCity.update { address.localidade }
            _selectedState.update { address.uf }

            if (!isAutoFill) {
                _addressComplement.update { address.complemento }
                _addressNumber.update { address.unidade }
            }

            _readOnlyFields.update { currentState ->
                currentState.copy(
                    addressDistrict = address.bairro.isNotBlank()
                )
            }
        }.onEndpointError {
            // Manual entries map each endpoint error to its own notification; auto-fill only logs
            // a warning.
            if (!isAutoFill) {
                when (it) {
                    is CepApiGetAddressError.NotFound -> emitNotification(
                        OrgBillingInfosNotification.ZipCodeNotFound
                    )

                    is CepApiGetAddressError.InvalidCepFormat -> emitNotification(
                        OrgBillingInfosNotification.InvalidZipCodeFormat
                    )

                    is CepApiGetAddressError.Unknown -> emitNotification(
                        OrgBillingInfosNotification.UnknownError
                    )
                }
            }else
                logger.w { "Auto-fill address failed for CEP $cep: $it" }
        }.onError {
            // The if covers only the notification, so the error log runs in both modes.
            if (!isAutoFill)
            emitNotification(OrgBillingInfosNotification.UnknownError)
            logger.e { "Error getting address (GetCepApi): ${it.message}" }
        }
    }

    /**
     * Resets every field and the read-only flags, but leaves billingEntityType and isLoading
     * untouched.
     */
    private fun clearAllFields() {
        _billingDocument.update { "" }
        _billingName.update { "" }
        _billingEmail.update { "" }
        _billingPhone.update { "" }
        _zipCode.update { "" }
        _addressName.update { "" }
        _addressNumber.update { "" }
        _addressComplement.update { "" }
        _addressDistrict.update { "" }
        _selectedState.update { "" }
        _selectedCity.update { "" }
        _readOnlyFields.update {
            ReadOnlyBillingFields()
        }
    }

    /**
     * A new type clears the whole form, because the allowed document length depends on the type.
     */
    fun updateBillingEntityType(type: BillingEntityType) {
        _billingEntityType.update { type }
        clearAllFields()
    }

    /**
     * Keeps digits and caps them by type; with PHYSICAL, "123.456.789-012" becomes "12345678901",
     * which reaches 11 digits and starts the customer lookup.
     */
    fun updateBillingDocument(value: String) {
        val digitsOnly = value.filter { it.isDigit() }

        val value = _billingEntityType.value
        val maxLength = when (value) {
            BillingEntityType.PHYSICAL -> 11
            BillingEntityType.LEGAL -> 14
            else -> 14
        }

        val limitedValue = digitsOnly.take(maxLength)
        _billingDocument.update { limitedValue }

        if (limitedValue.length == maxLength) {
            checkAsaasCustomer(limitedValue)
        } else {
            // Shortening a document that had prefilled a name, or emptying it, wipes the prefilled
            // data and then restores the typed digits, so the old customer's details are not kept
            // with a different document.
            if (_readOnlyFields.value.name || limitedValue.isEmpty()) {
                clearAllFields()

                _billingDocument.update { limitedValue }
            }
        }
    }

    /**
     * The coroutine is not stored, so nothing cancels an earlier lookup; a success with no request
     * record leaves the form unchanged.
     */
    private fun checkAsaasCustomer(document: String) {
        screenModelScope.launch {
            _isLoading.update { true }

            api.checkCustomerInAssas(document).onSuccess { response ->
                response.request?.let { customer ->
                    _billingName.update { customer.name }
                    _billingEmail.update { customer.email ?: "" }
                    _billingPhone.update { customer.phone ?: "" }

                    // Stored as digits only, matching what updateZipCode would store.
                    val postalCode = customer.postalCode?.filter { it.isDigit() } ?: ""
                    _zipCode.update { postalCode }

                    // When the record has an address, its number and complement are kept and the
                    // auto-fill runs with isAutoFill so they are not overwritten.
                    customer.address.let { address ->
                        if (!address.isNullOrBlank()) {
                            _addressNumber.update { customer.addressNumber ?: "" }
                            _addressComplement.update { customer.complement ?: "" }

                            if (postalCode.length == 8) {
                                autoFillAddressJob?.cancel()
                                autoFillAddressJob =
                                    screenModelScope.launch {
                                        searchAddressByZipCode(postalCode, isAutoFill = true)
                                    }
                            }
                        } else {
                            // Without an address, only an 8-digit postal code triggers the
                            // auto-fill.
                            val postalCode = customer.postalCode?.filter { it.isDigit() }
                            if (!postalCode.isNullOrBlank() && postalCode.length == 8) {
                                _zipCode.update { postalCode }
                                autoFillAddressJob = screenModelScope.launch {
                                    searchAddressByZipCode(postalCode, isAutoFill = true)
                                }
                            }
                        }
                    }

                    // Each flag is set when the record's value was non-blank; the whole value is
                    // replaced, so addressDistrict goes back to its default.
                    _readOnlyFields.value =
                        ReadOnlyBillingFields(
                            name = customer.name.isNotBlank(),
                            email = !customer.email.isNullOrBlank(),
                            phone = !customer.phone.isNullOrBlank(),
                            postalCode = !customer.postalCode.isNullOrBlank(),
                            addressNumber = !customer.addressNumber.isNullOrBlank(),
                            addressComplement = !customer.complement.isNullOrBlank()
                        )
                }
            }.onEndpointError {
                // Only the multiple-customers error produces a notification.
                when (it) {
                    CheckCustomerInAsaasResponse.Error.MultipleCustomersFound -> emitNotification(
                        OrgBillingInfosNotification.AsaasMultipleCustomers
                    )
                }
            }

            // Reached after any branch, so loading always ends when this coroutine completes
            // normally.
            _isLoading.update { false }
        }
    }

    fun updateBillingName(value: String) {
        _billingName.update { value }
    }

    fun updateBillingEmail(value: String) {
        _billingEmail.update { value }
    }

    fun updateBillingPhone(value: String) {
        _billingPhone.update { value }
    }

    fun updateAddressComplement(newAddressComplement: String) {
        _addressComplement.update { newAddressComplement }
    }

    fun updateAddressDistrict(newAddressDistrict: String) {
        _addressDistrict.update { newAddressDistrict }
    }

    fun updateAddressName(newAddressName: String) {
        _addressName.update { newAddressName }
    }

    fun updateAddressNumber(newAddressNumber: String) {
        _addressNumber.update { newAddressNumber }
    }

    /**
     * Blank optional fields are sent as null, while name and document are sent as typed; of the
     * address, only the number and postal code go into the request.
     */
    fun finalizeSetup(
        onSuccess: (organizationId: Uuid) -> Unit,
        onFailure: () -> Unit
    ) {
        screenModelScope.launch {
            _isLoading.update { true }

            val request = CreateCustomerAsaasDTO(
                name = _billingName.value,
                cpfCnpj = _billingDocument.value,
                email = _billingEmail.value.ifBlank { null },
                phone = _billingPhone.value.ifBlank { null },
                addressNumber = _addressNumber.value.ifBlank { null },
                postalCode = _zipCode.value.ifBlank { null },
            )

            api.createAsaasAndLinkWithTelemedicineCentralInpulse(
                organizationId = orgId,
                request = request
            ).onSuccess {
                // Loading is cleared before notifying and calling onSuccess with this screen's
                // orgId.
                _isLoading.update { false }

                emitNotification(
                    OrgBillingInfosNotification.TelemedicineLinked
                )
                onSuccess(orgId)
                logger.i { "Telemedicine linked successfully" }
            }.onEndpointError {
                _isLoading.update { false }

                // AlreadyLinked and MultipleCustomersFound call onFailure before notifying;
                // InvalidDocument only notifies, so the user can correct the document on the same
                // screen.
                when (it) {
                    OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse.Error.AlreadyLinked -> {
                        onFailure()
                        emitNotification(
                            OrgBillingInfosNotification.OrganizationAlreadyLinked
                        )
                    }

                    OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse.Error.InvalidDocument -> emitNotification(
                        OrgBillingInfosNotification.AsaasInvalidDocument
                    )

                    OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse.Error.MultipleCustomersFound -> {
                        onFailure()
                        emitNotification(
                            OrgBillingInfosNotification.AsaasMultipleCustomers
                        )
                    }
                }
            }.onError {
                // Other failures clear loading and log, without a callback or notification.
                _isLoading.update { false }
                logger.e { "Error linking to Asaas (onError): $it" }
            }
        }
    }

}
