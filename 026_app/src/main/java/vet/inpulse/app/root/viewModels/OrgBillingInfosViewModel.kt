/*
 * Holds the editable state of an organization's billing form as StateFlows and turns it into
 * loading, validation and submit-enabled flags. Typing a full zip code starts an address lookup
 * through CepApi. Typing a full-length document asks IncloudApi for an existing customer, whose
 * data pre-fills the form, marks some fields read-only and can start a quiet address lookup.
 * finalizeSetup first creates the billing customer for orgId and only when that succeeds links the
 * telemedicine center. The two address-lookup jobs and readOnlyFields are shared across these
 * paths, so later edits can cancel or undo earlier fills.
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
import vet.inpulse.app.registration.utils.BrazilianUF
import vet.inpulse.app.root.views.createNewOrg.BillingEntityType
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.CepApi
import vet.inpulse.core.client.apis.CepApiGetAddressError
import vet.inpulse.core.client.apis.incloud.CheckCustomerInAsaasResponse
import vet.inpulse.core.client.apis.incloud.CreateAsaasResponse
import vet.inpulse.core.client.apis.incloud.CreateCustomerAsaasDTO
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.LinkTelemedicineCenterResult

/**
 * orgId is sent with both submission calls; telemedicineCentralCode is passed as the referralCode
 * when linking and may stay null.
 */
class OrgBillingInfosViewModel(
    private val orgId: Uuid,
    private val telemedicineCentralCode: String? = null,
) : ScreenModel, KoinComponent,
    NotificationProducer<OrgBillingInfosNotification> by DefaultNotificationProducer() {

    /**
     * Both APIs are resolved lazily from Koin on first use.
     */
    private val cepApi: CepApi by inject()
    private val api: IncloudApi by inject()
    private val logger =
        appLogModule.getLogger(this::class)

    /**
     * Marks which of name, email and phone were filled from the customer lookup; any change of
     * entity type resets it, and so does a partial document edit that clears a fill.
     */
    private val _readOnlyFields = MutableStateFlow(ReadOnlyBillingFields())
    val readOnlyFields = _readOnlyFields.asStateFlow()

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

    private val _selectedState = MutableStateFlow<BrazilianUF?>(null)
    val selectedState = _selectedState.asStateFlow()

    private val _selectedCity = MutableStateFlow("")
    val selectedCity = _selectedCity.asStateFlow()

    private val _isCheckingAsaas = MutableStateFlow(false)
    val isCheckingAsaas = _isCheckingAsaas.asStateFlow()

    private val _isSearchingCep = MutableStateFlow(false)
    val isSearchingCep = _isSearchingCep.asStateFlow()

    /**
     * Kept private: submission progress is only seen through isLoading and canSubmit.
     */
    private val _isSubmitting = MutableStateFlow(false)

    /**
     * Eager sharing keeps .value current without collectors, which canSubmit and finalizeSetup
     * depend on.
     */
    val isLoading =
        combine(
            _isCheckingAsaas,
            _isSearchingCep,
            _isSubmitting
        ) { isCheckingAsaas, isSearchingCep, isSubmitting ->
            isCheckingAsaas || isSearchingCep || isSubmitting
        }.stateIn(
            screenModelScope,
            SharingStarted.Eagerly,
            initialValue = false
        )
    /**
     * Empty input counts as valid here, because emptiness is reported by validationState; "a" is
     * invalid, while "" and "a@b" are not.
     */
    val isEmailInvalid = _billingEmail.map {
        it.isNotEmpty() && !it.contains("@")
    }.distinctUntilChanged().stateIn(
        screenModelScope,
        SharingStarted.Eagerly,
        initialValue = false
    )

    /**
     * Kept so a new zip edit can cancel a lookup still in flight, which stops a late response from
     * overwriting fields for an older code.
     */
    private var searchAddressJob: Job? = null
    private var autoFillAddressJob: Job? = null

    /**
     * Each required field is flagged while blank; the form starts with every field empty.
     */
    val validationState = combine(
        billingName,
        billingDocument,
        billingPhone,
        billingEmail,
        addressName,
    ) { name, document, phone, email, address ->
        OrgBillingFieldsValidationState(
            nameEmpty = name.isBlank(),
            cpfCnpjEmpty = document.isBlank(),
            phoneEmpty = phone.isBlank(),
            emailEmpty = email.isBlank(),
            addressEmpty = address.isBlank(),
        )
    }.stateIn(
        scope = screenModelScope,
        started = SharingStarted.Eagerly,
        initialValue = OrgBillingFieldsValidationState(
            nameEmpty = true,
            cpfCnpjEmpty = true,
            phoneEmpty = true,
            emailEmpty = true,
            addressEmpty = true,
        )
    )

    /**
     * Also false while any busy flag is set, so a second submit or a submit during a lookup is
     * blocked.
     */
    val canSubmit =
        combine(
            validationState,
            isEmailInvalid,
            isLoading,
        ) { validationState, isEmailInvalid, isLoading ->
            validationState.isValid && !isEmailInvalid && !isLoading
        }
            .stateIn(
                screenModelScope,
                SharingStarted.Eagerly,
                initialValue = false
            )

    fun updateZipCode(newZipCode: String) {
        // Non-digits are dropped and the value is capped at 8 digits; "01310-100" becomes
        // "01310100" and starts a lookup, while "0131" only cancels pending jobs.
        val newZipCodeFiltered = newZipCode.filter { it.isDigit() }.take(8)

        _zipCode.update { newZipCodeFiltered }

        searchAddressJob?.cancel()
        // The auto-fill job from the customer lookup is cancelled too, so typed input wins over a
        // pending fill.
        autoFillAddressJob?.cancel()

        if (newZipCodeFiltered.length == 8) {
            searchAddressJob = screenModelScope.launch {
                _isSearchingCep.update { true }

                try {
                    searchAddressByZipCode(newZipCodeFiltered, false)
                } finally {
                    _isSearchingCep.update { false }
                }
            }
        }
    }

    /**
     * With isAutoFill false the user typed the code and each endpoint error becomes a
     * notification; with true the call came from the customer lookup and endpoint errors are only
     * logged as warnings. Other errors are logged in both modes.
     */
    private suspend fun searchAddressByZipCode(cep: String, isAutoFill: Boolean) {
        val result = cepApi.getAddress(cep)
        result.onSuccess { address ->
            _addressName.update { address.logradouro }
            _addressDistrict.update { address.bairro }
            _selectedCity.update { address.localidade }
            _selectedState.update { BrazilianUF.fromCode(address.uf) }

            // On auto-fill, number and complement are left as they are
            if (!isAutoFill) {
                _addressComplement.update { address.complemento }
                _addressNumber.update { address.unidade  }
            }
        }.onEndpointError { addressError ->
            if (!isAutoFill) {
                when (addressError) {
                    is CepApiGetAddressError.NotFound -> {
                        emitNotification(OrgBillingInfosNotification.ZipCodeNotFound)
                    }
                    is CepApiGetAddressError.InvalidCepFormat -> {
                        emitNotification(OrgBillingInfosNotification.InvalidZipCodeFormat)
                    }
                    is CepApiGetAddressError.Unknown -> {
                        emitNotification(OrgBillingInfosNotification.UnknownError)
                    }
                }
            } else {
                logger.w { "Auto-fill address failed for CEP $cep: $addressError" }
            }
        }.onError { error ->
            if (!isAutoFill) {
                emitNotification(OrgBillingInfosNotification.UnknownError)
            }
            logger.e { "Error getting address (GetCepApi): ${error.message}" }
        }
    }

    fun updateBillingEntityType(type: BillingEntityType) {
        // Re-selecting the same type returns early so the current input is not wiped.
        if (_billingEntityType.value == type) return

        _billingEntityType.update { type }

        // The document is cleared because its allowed length depends on the type. The name is
        // cleared only when it came from the lookup; email and phone keep their values but lose
        // read-only status.
        _billingDocument.update { "" }

        if (_readOnlyFields.value.name) {
            _billingName.update { "" }
        }
        _readOnlyFields.update { ReadOnlyBillingFields() }
    }

    fun updateBillingDocument(value: String) {
        val numericValue = value.filter { it.isDigit() }

        // PHYSICAL allows 11 digits; LEGAL and every other type, NONE included, allow 14.
        val maxLength =
            when (_billingEntityType.value) {
                BillingEntityType.PHYSICAL -> 11
                BillingEntityType.LEGAL -> 14
                else -> 14
            }

        val limitedValue = numericValue.take(maxLength)

        _billingDocument.update { limitedValue }

        // Reaching the cap starts the customer lookup, e.g. 11 digits for PHYSICAL. Below it,
        // name, email and phone are cleared and unlocked when they were filled earlier or the
        // document is empty, so nothing pre-filled stays tied to a changed document.
        if (limitedValue.length == maxLength) {
            checkAsaasCustomer(limitedValue)
        } else {
            if (_readOnlyFields.value.name || limitedValue.isEmpty()) {
                _billingName.update { "" }
                _billingEmail.update { "" }
                _billingPhone.update { "" }
                _readOnlyFields.update { ReadOnlyBillingFields() }
            }
        }
    }

    /**
     * Each call launches its own coroutine with no stored job, and _isCheckingAsaas is set to true
     * for as long as the lookup runs.
     */
    private fun checkAsaasCustomer(document: String) {
        screenModelScope.launch {
            _isCheckingAsaas.update { true }

            api.checkCustomerInAssas(document).onSuccess { request ->
                when (request) {
                    is CheckCustomerInAsaasResponse.Success -> {
                        // A Success whose request is null leaves the form unchanged.
                        request.request?.let { customer ->
                            _billingName.update { customer.name }
                            _billingEmail.update { customer.email ?: "" }
                            _billingPhone.update { customer.phone ?: "" }

                            // The stored postal code is reduced to digits, and a null becomes "",
                            // so only an 8-digit result starts an address lookup.
                            val cleanZipCode = customer
                                .postalCode
                                ?.filter { it.isDigit() }
                                ?: ""

                            _zipCode.update { cleanZipCode }

                            // When the customer has an address, its number and complement are kept
                            // and the auto-fill lookup fills street, district, city and state
                            // without touching them. Without an address, the lookup still runs
                            // when the zip code has 8 digits.
                            if (!customer.address.isNullOrBlank()) {
                                _addressNumber.update { customer.addressNumber ?: "" }
                                _addressComplement.update { customer.complement ?: "" }

                                if (cleanZipCode.length == 8) {
                                    autoFillAddressJob?.cancel()
                                    autoFillAddressJob = screenModelScope.launch {
                                        searchAddressByZipCode(cleanZipCode, true)
                                    }
                                }
                            } else if (cleanZipCode.length == 8) {
                                autoFillAddressJob = screenModelScope.launch {
                                    searchAddressByZipCode(cleanZipCode, true)
                                }
                            }

                            // Only fields the customer actually had non-blank become read-only; a
                            // customer with no phone leaves the phone editable.
                            _readOnlyFields.value = ReadOnlyBillingFields(
                                name = customer.name.isNotBlank(),
                                email = customer.email.isNullOrBlank().not(),
                                phone = !customer.phone.isNullOrBlank()
                            )
                        }
                    }
                }
            }.onEndpointError { error ->
                when (error) {
                    // MultipleCustomersFound is the only endpoint error handled here, and it only
                    // produces a notification.
                    CheckCustomerInAsaasResponse.Error.MultipleCustomersFound -> {
                        emitNotification(OrgBillingInfosNotification.AsaasMultipleCustomers)
                    }
                }
            }

            // Set after the handlers run, so the loading state covers the whole lookup.
            _isCheckingAsaas.update { false }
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

    fun updateSelectedState(newSelectedState: BrazilianUF?) {
        _selectedState.update { newSelectedState }
    }

    fun updateSelectedCity(newSelectedCity: String) {
        _selectedCity.update { newSelectedCity }
    }

    fun finalizeSetup(
        onSuccess: (orgId: Uuid) -> Unit,
        onFailure: () -> Unit,
    ) {
        // Reads the current canSubmit value, so a call while busy or invalid does nothing and
        // calls no callback.
        if (!canSubmit.value) return

        screenModelScope.launch {
            _isSubmitting.update { true }

            // Blank optional values are sent as null; name and document are sent as they are. Only
            // these six form values go into the request.
            val asaasDTO = CreateCustomerAsaasDTO(
                name = _billingName.value,
                document = _billingDocument.value,
                email = _billingEmail.value.takeIf { it.isNotBlank() },
                mobilePhone = _billingPhone.value.takeIf { it.isNotBlank() },
                addressNumber = _addressNumber.value.takeIf { it.isNotBlank() },
                postalCode = _zipCode.value.takeIf { it.isNotBlank() }
            )

            // Only onSuccess sets this, so an endpoint error or any other error skips the linking
            // step and clears the busy flag.
            var result = false

            api.createAsaas(orgId, asaasDTO)
                .onSuccess { result = true }
                .onEndpointError { error ->
                    when (error) {
                        // InvalidDocument and OrganizationNotFound only notify, leaving the user
                        // on the form; MultipleCustomersFound and ForbiddenOrganization also call
                        // onFailure.
                        CreateAsaasResponse.Error.InvalidDocument -> {
                            emitNotification(OrgBillingInfosNotification.AsaasInvalidDocument)
                        }

                        CreateAsaasResponse.Error.MultipleCustomersFound -> {
                            onFailure()
                            emitNotification(OrgBillingInfosNotification.AsaasMultipleCustomers)
                        }

                        CreateAsaasResponse.Error.ForbiddenOrganization -> {
                            onFailure()
                            emitNotification(OrgBillingInfosNotification.ForbiddenOrganization)
                        }

                        CreateAsaasResponse.Error.OrganizationNotFound -> {
                            emitNotification(OrgBillingInfosNotification.OrgIdNotFound)
                        }
                    }
                }
                .onError { error ->
                    logger.e { "createAsaas onError: $error" }
                }

            if (!result) {
                _isSubmitting.update { false }
                return@launch
            }

            // Reached only after the customer was created for orgId; a null
            // telemedicineCentralCode is passed on as is.
            api.linkTelemedicineCenter(
                orgId = orgId,
                referralCode = telemedicineCentralCode
            ).onSuccess {
                // The busy flag is cleared before onSuccess runs, so the flags are settled when
                // the caller moves on.
                _isSubmitting.update { false }
                emitNotification(OrgBillingInfosNotification.TelemedicineLinked)
                onSuccess(orgId)
                logger.i { "Telemedicine linked successfully" }
            }
                .onEndpointError { error ->
                    _isSubmitting.update { false }
                    when (error) {
                        LinkTelemedicineCenterResult.Error.AlreadyLinked -> {
                            onFailure()
                            emitNotification(OrgBillingInfosNotification.OrganizationAlreadyLinked)
                        }

                        LinkTelemedicineCenterResult.Error.MissingPaymentAccount -> {
                            onFailure()
                            emitNotification(OrgBillingInfosNotification.FailedToCreateAsaasCustomer)
                        }

                        // An invalid reference code produces the generic UnknownError
                        // notification, not a dedicated one.
                        LinkTelemedicineCenterResult.Error.InvalidReferenceCode -> {
                            onFailure()
                            emitNotification(OrgBillingInfosNotification.UnknownError)
                        }

                        LinkTelemedicineCenterResult.Error.NoPremiumPrivileges -> {
                            onFailure()
                            emitNotification(OrgBillingInfosNotification.NoPremiumPrivileges)
                        }
                    }
                }
                .onError { error ->
                    _isSubmitting.update { false }
                    // Any other error is only logged after clearing the busy flag: onFailure is
                    // not called and no notification is emitted.
                    logger.e { "linkTelemedicineCenter onError: $error" }
                }

        }
    }

}
