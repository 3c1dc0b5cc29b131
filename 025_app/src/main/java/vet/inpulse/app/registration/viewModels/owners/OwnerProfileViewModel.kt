/*
 * Backs an owner profile screen by loading one owner by id into editable state flows, deriving
 * validation and change detection from those flows, and writing the edited owner back through the
 * database. On creation, two init blocks start work in scope: one loads the owner once and fills
 * the fields, and the other keeps collecting that owner's patients. createEntityFromFields layers
 * the current field values over the loaded owner, and both hasChanges and save use it. Successful
 * save and delete replace originalEntity, so later change checks compare against the stored state.
 */
package vet.inpulse.app.registration.viewModels.owners

import kotlinx.coroutines.NonCancellable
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
import kotlin.uuid.Uuid
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseProfileViewModel
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.Owner
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.RegistrationId

class OwnerProfileViewModel(
    id: Uuid
) : BaseProfileViewModel<Uuid, OwnerProfileNotification, OwnerProfileValidationState, Owner>(id) {

    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    private val _gender = MutableStateFlow<Gender?>(null)
    val gender: StateFlow<Gender?> = _gender.asStateFlow()

    private val _refId = MutableStateFlow("")
    val refId: StateFlow<String> = _refId.asStateFlow()

    private val _phone = MutableStateFlow<String?>(null)
    val phone: StateFlow<String?> = _phone.asStateFlow()

    private val _address = MutableStateFlow("")
    val address: StateFlow<String> = _address.asStateFlow()

    private val _syncError = MutableStateFlow<String?>(null)
    val syncError: StateFlow<String?> = _syncError.asStateFlow()

    private val _patients = MutableStateFlow<List<PatientItem>>(emptyList())
    val patients: StateFlow<List<PatientItem>> = _patients.asStateFlow()

    /**
     * A blank name is flagged, but an email counts as invalid only when it is non-blank and lacks
     * '@', so an empty email passes. The flow is started eagerly so save can read a current value
     * synchronously.
     */
    override val validationState: StateFlow<OwnerProfileValidationState> = combine(
        _name.map { it.isBlank() }.distinctUntilChanged(),
        _email.map { it.isNotBlank() && !it.contains('@') }.distinctUntilChanged()
    ) { nameEmpty, emailInvalid ->
        OwnerProfileValidationState(nameEmpty, emailInvalid)
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = OwnerProfileValidationState()
    )

    /**
     * Only values[0] is read from the combined array. The edited owner is rebuilt from the flows'
     * current values, so the other six inputs act only as triggers for recomputation.
     */
    override val hasChanges: StateFlow<Boolean> = combine(
        originalEntity,
        _name,
        _gender,
        _refId,
        _phone,
        _email,
        _address
    ) { values ->
        // Compare the stored owner (or a blank one) with the one built from the edited fields
        val original = values[0] as Owner? ?: Owner.createEmpty(id)
        // Both sides are normalised so that a stored blank address equals the null that
        // createEntityFromFields produces. For example, a stored "" against an edited "" compares
        // as null against null, which counts as no change.
        original.withIgnoredFields() != createEntityFromFields().withIgnoredFields()
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = false
    )

    init {
        scope.launch {
            _loading.update { true }
            // A successful load may yield null. In that case the fields keep their defaults and
            // originalEntity stays null. Loading is cleared after either outcome.
            database.loadOwner(id).apply {
                onSuccess { owner ->
                    originalEntity.update { owner }

                    if (owner != null) {
                        _name.update { owner.name }
                        _gender.update { owner.gender }
                        _refId.update { owner.personalRegistration?.value.orEmpty() }
                        _email.update { owner.email.orEmpty() }
                        // Only the first stored phone number is shown for editing. On rebuild, the
                        // edited value and the full stored list both go to resolveEditablePhones.
                        _phone.update { owner.phoneNumbers.firstOrNull().orEmpty() }

                        _syncError.update { owner.syncError }

                        _address.update { owner.address.orEmpty() }
                    }
                }
                onFailure {
                    emitNotification(OwnerProfileNotification.FailedToLoad)
                }
            }.also { _loading.update { false } }
        }
    }

    init {
        scope.launch {
            // This runs in its own coroutine because collect suspends for as long as the flow
            // keeps emitting.
            database.observePatientsFromOwner(id).collect { list ->
                _patients.update { list }
            }
        }
    }

    override fun createEntityFromFields(): Owner {
        // Building on the loaded owner keeps the fields this screen does not edit. When nothing
        // was loaded, the owner starts from an empty one with this id.
        val entity = originalEntity.value ?: Owner.createEmpty(id)
        return entity.copy(
            name = _name.value,
            gender = _gender.value,
            personalRegistration = if (_refId.value.isBlank()) null else RegistrationId(value = _refId.value, type = "CPF"),
            phoneNumbers = resolveEditablePhones(_phone.value.orEmpty(), entity.phoneNumbers),
            email = _email.value.ifBlank { null },
            address = _address.value.ifBlank { null }
        )
    }

    fun Owner.withIgnoredFields(): Owner = copy(
        address = address?.ifBlank { null }
    )

    fun changeName(name: String) = _name.update { name }

    fun changeEmail(email: String) = _email.update { email }

    fun changePhone(phone: String) = _phone.update { phone }

    fun changeAddress(address: String) = _address.update { address }

    fun changeGender(gender: Gender?) = _gender.update { gender }

    fun changeRefId(refId: String) = _refId.update { refId }


    override fun save() {
        // An invalid form only emits FailedToSave and never reaches the database.
        if (!validationState.value.isValid) {
            emitNotification(OwnerProfileNotification.FailedToSave)
            return
        }
        // Because of NonCancellable, the write keeps running even if scope is cancelled while it
        // is in progress.
        scope.launch(AppDispatchers.io + NonCancellable) {
            database.saveOwner(createEntityFromFields())
                .onSuccess { saved ->
                    originalEntity.update { saved }
                    _onSaved.emit(id)
                    emitNotification(OwnerProfileNotification.SavedSuccessfully)
                }.onFailure {
                    emitNotification(OwnerProfileNotification.FailedToSave)
                }
        }
    }

    override fun delete() {
        scope.launch(AppDispatchers.io ){
            database.deleteOwner(id).onSuccess {
                // After deletion, hasChanges compares the fields against an empty owner.
                originalEntity.update { null }
                _onDeleted.emit(Unit)
            }.onFailure {
                emitNotification(OwnerProfileNotification.FailedToDelete)
            }
        }
    }

    /**
     * The arguments are positional, so their order must match the Owner constructor. Each call
     * stamps the current UTC time.
     */
    private fun Owner.Companion.createEmpty(id: Uuid) = Owner(
        "",
        null,
        null,
        emptyList(),
        null,
        null,
        id,
        false,
        nowUtc(),
        0L,
        null,
        null
    )
}
