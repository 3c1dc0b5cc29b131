/*
 * Backs a patient profile editor with one state flow per editable field, exposed read-only and
 * changed through the change functions. The init block loads the stored patient into those fields
 * and into originalEntity, and keeps the patient's record list in sync. createEntityFromFields
 * builds a Patient from the current field values on top of the loaded entity. The validity check,
 * the change detection and save all use that result. Species, breed and owner choices are resolved
 * in coroutines on scope, so their flows change some time after the call returns.
 */
package vet.inpulse.app.registration.viewModels.patients

import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseProfileViewModel
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.utils.toFloatFromInputOrNull
import vet.inpulse.app.shared.utils.toInputString
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.Owner
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.YearMonthDay

class PatientProfileViewModel(
    id: Uuid,
) : BaseProfileViewModel<Uuid, PatientRegistrationNotification, PatientProfileValidationState, Patient>(id) {
    private val stringsRepository by inject<StringsRepository>()

    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _gender = MutableStateFlow<Gender?>(null)
    val gender: StateFlow<Gender?> = _gender.asStateFlow()

    /**
     * Weight is kept as the raw input text and only parsed in createEntityFromFields, so text that
     * toFloatFromInputOrNull cannot read is saved as a null weight.
     */
    private val _weight = MutableStateFlow<String>("")
    val weight: StateFlow<String> = _weight.asStateFlow()

    private val _owner = MutableStateFlow<Owner?>(null)
    val owner: StateFlow<Owner?> = _owner.asStateFlow()

    private val _ownerNameDeprecated = MutableStateFlow<String?>(null)
    val ownerNameDeprecated: StateFlow<String?> = _ownerNameDeprecated.asStateFlow()

    private val _species = MutableStateFlow<PatientSpecies?>(null)
    val species: StateFlow<PatientSpecies?> = _species.asStateFlow()

    private val _breed = MutableStateFlow<PatientBreed?>(null)
    val breed: StateFlow<PatientBreed?> = _breed.asStateFlow()

    /**
     * Birthdate in epoch milliseconds, or null when unknown.
     */
    private val _birthdate = MutableStateFlow<Long?>(null)
    val birthdate: StateFlow<Long?> = _birthdate.asStateFlow()

    private val _syncError = MutableStateFlow<String?>(null)
    val syncError = _syncError.asStateFlow()

    private val _recordsFromPatient = MutableStateFlow<List<RecordItem>>(emptyList())
    val recordsFromPatient = _recordsFromPatient.asStateFlow()

    /**
     * Starts as null because of the stateIn initial value, then follows _birthdate through
     * YearMonthDay.fromEpochMillis.
     */
    val birthdateAsYearAndMonth: StateFlow<YearMonthDay?> = _birthdate
        .map { birthdate -> birthdate?.let { YearMonthDay.fromEpochMillis(it) } }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * The form is valid only when the name is not blank and a species is chosen.
     * distinctUntilChanged stops re-emits while validity stays the same: typing "A" and then "Ab"
     * produces one state, not two.
     */
    override val validationState = combine(
        name.map { it.isNotBlank() }.distinctUntilChanged(),
        species.map { it != null }.distinctUntilChanged()
    ) { isNameValid, isSpeciesValid ->
        PatientProfileValidationState(isNameValid, isSpeciesValid)
    }.stateIn(scope, SharingStarted.Eagerly, PatientProfileValidationState())

    val canShowNewRecordButton =
        isPersisted()

    /**
     * combine with this many flows passes an array, so only values[0] is read. The other flows
     * just trigger a recompute, and their current values are read through createEntityFromFields.
     */
    override val hasChanges = combine(
        originalEntity,
        _name,
        _owner,
        _gender,
        _species,
        _breed,
        _birthdate,
        _weight,
        _ownerNameDeprecated
    ) { values ->
        // Bookkeeping fields are not user edits and are left out of the comparison
        fun Patient.withIgnoredFields() =
            copy(syncVersion = 0, version = 0, syncError = null, remoteId = null)

        // With no loaded patient (not found or new), the form is compared against an empty
        // patient, so untouched blank fields count as unchanged.
        val original = values[0] as Patient? ?: createEmpty()
        original.withIgnoredFields() != createEntityFromFields().withIgnoredFields()
    }.stateIn(scope, SharingStarted.Eagerly, false)

    init {
        scope.launch {
            // collectLatest keeps recordsFromPatient in step with the database for as long as
            // scope is active.
            database.observeRecordsFromPatient(id).collectLatest { records ->
                _recordsFromPatient.update { records }
            }
        }

        scope.launch {
            _loading.update { true }
            database.loadFullPatient(id).onSuccess { fullPatient ->
                originalEntity.update { fullPatient?.patient }
                if (fullPatient != null) {
                    _syncError.update { fullPatient.patient.syncError }
                    _name.update { fullPatient.patient.name }
                    _gender.update { fullPatient.patient.gender }
                    // The stored float is turned back into text so the weight field edits the same
                    // string form that save later parses.
                    _weight.update { fullPatient.patient.weight.toInputString() }
                    _owner.update { fullPatient.owner }
                    _ownerNameDeprecated.update { fullPatient.patient.ownerName }
                    _species.update { fullPatient.getPatientSpeciesOrNull(stringsRepository) }
                    _breed.update { fullPatient.getPatientBreedOrNull(stringsRepository) }
                    _birthdate.update { fullPatient.patient.birthDate }
                }
            }.onFailure {
                emitNotification(PatientRegistrationNotification.FailedToLoadPatient)
            }
            // Cleared after both success and failure, so the loading indicator never stays on.
            _loading.update { false }

            // Bus events are only observed after the initial load, so they apply on top of the
            // loaded fields and are not overwritten by them.
            eventBus.observeEvents(id) { onBusEvent(it) }
        }
    }

    /**
     * Species and breed each map to either a database id or a custom name, never both. For
     * example, PatientSpecies.Custom("Ferret") gives speciesId null and customSpeciesName
     * "Ferret".
     */
    override fun createEntityFromFields(): Patient {
        val current = originalEntity.value ?: createEmpty()
        val speciesId = (species.value as? PatientSpecies.FromDb)?.speciesId
        val customSpeciesName = (species.value as? PatientSpecies.Custom)?.name
        val breedId = (breed.value as? PatientBreed.FromDb)?.breedId
        val customBreedName = (breed.value as? PatientBreed.Custom)?.name
        // copy keeps every property not set here, such as id and the sync bookkeeping, from the
        // loaded entity.
        return current.copy(
            name = name.value,
            ownerName = ownerNameDeprecated.value,
            gender = gender.value,
            speciesId = speciesId,
            customSpeciesName = customSpeciesName,
            breedId = breedId,
            customBreedName = customBreedName,
            birthDate = birthdate.value,
            weight = weight.value.toFloatFromInputOrNull(),
            ownerId = owner.value?.id
        )
    }

    override fun save() {
        // An invalid form reports a save failure without touching the database.
        if (!validationState.value.isValid()) {
            emitNotification(PatientRegistrationNotification.FailedToSavePatient)
            return
        }
        // NonCancellable lets the write and its notifications finish even if scope is cancelled
        // midway, for example when the screen closes.
        scope.launch(AppDispatchers.io + NonCancellable) {
            database.savePatient(createEntityFromFields()).onSuccess { saved ->
                originalEntity.update { saved }
                emitNotification(PatientRegistrationNotification.PatientSaved)
                _onSaved.emit(id)
            }.onFailure {
                emitNotification(PatientRegistrationNotification.FailedToSavePatient)
            }
        }
    }

    override fun delete() {
        // Unlike save, this coroutine is cancellable with scope.
        scope.launch(AppDispatchers.io) {
            database.deletePatient(id).onSuccess {
                // Clearing the original entity lets comparisons fall back to createEmpty() after
                // deletion.
                originalEntity.update { null }
                _onDeleted.emit(Unit)
            }.onFailure {
                emitNotification(PatientRegistrationNotification.FailedToDeletePatient)
            }
        }
    }

    fun changeName(name: String) {
        _name.update { name }
    }

    fun changeOwner(ownerId: Uuid?) {
        logger.d { "Changing owner to $ownerId" }
        // A null id clears both the owner and the legacy free-text owner name right away, with no
        // database call.
        if (ownerId == null) {
            _owner.update { null }
            _ownerNameDeprecated.update { null }
            return
        }
        scope.launch {
            database.loadOwner(ownerId)
                .onSuccess { owner ->
                    logger.d { "Loaded owner $owner" }
                    _owner.update { owner }
                    // Linking a real owner drops the legacy owner name, so only one form of owner
                    // is saved.
                    _ownerNameDeprecated.update { null }
                }
                .onFailure {
                    // On failure the current owner fields stay as they were.
                    emitNotification(PatientRegistrationNotification.FailedToLoadOwner)
                }
        }
    }

    fun changeSpecies(request: ChangeSpeciesRequest) {
        logger.d { "Changing species to $request" }
        // Each call starts its own coroutine, so the species shown is whichever resolution
        // finishes last.
        scope.launch {
            _species.update { request.toPatientSpecies(database, stringsRepository) }
        }
    }

    fun changeBreed(request: ChangeBreedRequest) {
        scope.launch {
            _breed.update { request.toPatientBreed(database, stringsRepository) }
        }
    }

    fun changeBirthdate(birthdate: Long?) {
        _birthdate.update { birthdate }
    }

    /**
     * Counts back from the current instant in the local time zone, keeping today's time of day.
     * For example, year 2 and month 3 called now gives a birthdate 27 months ago.
     */
    fun setAgeByMonthAndYear(year: Int, month: Int) {
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        val minusYear = now.minus(year, DateTimeUnit.YEAR, tz)
        val minusMonth = minusYear.minus(month, DateTimeUnit.MONTH, tz)
        val newBirthdate = minusMonth.toEpochMilliseconds()
        changeBirthdate(newBirthdate)
    }

    fun changeWeight(weight: String) {
        _weight.update { weight }
    }

    fun changeGender(gender: Gender?) {
        _gender.update { gender }
    }

    /**
     * A blank patient that uses this view model's id and nowUtc() among its positional constructor
     * arguments. It serves as the base for new patients and as the baseline for change detection.
     */
    internal fun createEmpty() =
        Patient("", null, null, null, null, null, null, null, null, id, null, false, nowUtc(), 0L, null, null)
}
