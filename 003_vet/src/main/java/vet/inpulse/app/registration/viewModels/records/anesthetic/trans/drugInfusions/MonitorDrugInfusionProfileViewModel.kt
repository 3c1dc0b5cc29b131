/*
 * Backs the form for one drug infusion entry of an anesthetic record. On construction it loads the
 * drug catalogue, then the stored infusion, then the record's reference time, and copies the
 * results into per-field state flows that the UI edits through the setters. validationState and
 * hasChanges are derived from those flows with combine, and createEntityFromFields rebuilds an
 * entity from them so it can be compared with originalEntity. save writes one DrugInfusionElement
 * per row of combinedDrugInfosList, and the drug choice arrives later through the event bus,
 * addressed by receiverId.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseProfileViewModel
import vet.inpulse.shared.utils.getTimeBasedOnReference
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.utils.toFloatFromInputOrNull
import vet.inpulse.app.shared.utils.toInputString
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.DrugItem
import vet.inpulse.core.models.model.InfusionTimeUnit
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Id carries both drugInfusionId (the entry being edited) and recordId (the anesthetic record it
 * belongs to).
 */
class MonitorDrugInfusionProfileViewModel(id: MonitorDrugInfusionId) :
    BaseProfileViewModel<MonitorDrugInfusionId, MonitorDrugInfusionProfileNotification, MonitorDrugInfusionProfileValidationState, DrugInfusionElement>(id) {

    /**
     * Random for each instance. init observes the event bus with this id, so only events sent with
     * it reach DrugItemPickedHandler.
     */
    val receiverId: Uuid = Uuid.random()

    private val stringsRepository: StringsRepository by inject()

    // Entry-specific UI state
    private val _selectedDrugItem = MutableStateFlow<DrugItem?>(null)
    val selectedDrugItem: StateFlow<DrugItem?> = _selectedDrugItem.asStateFlow()
    /**
     * A Single item yields its drug's id, while a Combined item yields its own combination id.
     * This is the same id space that init matches against infusion.drugId.
     */
    val selectedDrugItemId: StateFlow<Int?> = _selectedDrugItem
        .map { item ->
            when (item) {
                is DrugItem.Single -> item.drug.id
                is DrugItem.Combined -> item.id
                null -> null
            }
        }
        .stateIn(scope, SharingStarted.Eagerly, null)

    // this list has only the current amounts and dosage unit, for the selected drug item
    private val _combinedDrugInfosList = MutableStateFlow<List<DrugInfos>>(emptyList())
    /**
     * Holds one row for a Single item, or one row per component drug for a Combined item. Amounts
     * stay as raw input strings and are parsed only in validation and save.
     */
    val combinedDrugInfosList: StateFlow<List<DrugInfos>> = _combinedDrugInfosList.asStateFlow()

    /**
     * Epoch milliseconds, as produced by setStartTime.
     */
    private val _startTime = MutableStateFlow<Long?>(null) // time when this should be started
    val startTime: StateFlow<Long?> = _startTime.asStateFlow()

    private val _isContinuous = MutableStateFlow<Boolean>(false)
    val isContinuous: StateFlow<Boolean> = _isContinuous.asStateFlow()

    /**
     * setIsContinuous(false) resets this to null.
     */
    private val _finalTime = MutableStateFlow<Long?>(null)
    val finalTime: StateFlow<Long?> = _finalTime.asStateFlow()

    private val _timeUnit = MutableStateFlow(InfusionTimeUnit.HOURS)
    val timeUnit: StateFlow<InfusionTimeUnit> = _timeUnit.asStateFlow()

    /**
     * Holds the record's end, or its start if there is no end. It stays null until the record
     * loads, or if that load fails.
     */
    private val _referenceTimestamp = MutableStateFlow<Long?>(null)

    /**
     * Each flag is true when that part is invalid: no drug is selected; the list is empty or any
     * amount fails to parse; or the start is missing or the end is before it. Example: start 1000
     * and end 900 set the time flag, while end 1000 passes. isContinuous is not an input here.
     */
    override val validationState: StateFlow<MonitorDrugInfusionProfileValidationState> =
        combine(_selectedDrugItem, _combinedDrugInfosList, _startTime, _finalTime) { drugItem, drugInfos, start, end ->
            MonitorDrugInfusionProfileValidationState(
                drugItem == null,
                !(drugInfos.isNotEmpty() && drugInfos.all { it.amount.toFloatFromInputOrNull() != null }),
                !(start != null && (end == null || end >= start))
            )
        }
            .stateIn(scope, SharingStarted.Eagerly, MonitorDrugInfusionProfileValidationState())

    // Override hasChanges to include entry-specific fields
    override val hasChanges: StateFlow<Boolean> = combine(
        originalEntity,
        _selectedDrugItem,
        _combinedDrugInfosList,
        _startTime,
        _isContinuous,
        _finalTime,
        _timeUnit
    ) { values ->
        createEntityFromFields() != values[0]
    }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * The order matters: the catalogue must be loaded before the infusion so that infusion.drugId
     * can be matched to a DrugItem.
     */
    init {
        val drugInfusionId = id.drugInfusionId
        scope.launch {
            _loading.update { true }

            val drugItemsList = mutableListOf<DrugItem>()
            val drugs = database.listAllDrugItems()
            drugs.getOrNull()?.let {
                drugItemsList.addAll(it)
            }

            // On a catalogue failure it notifies and stops here. The infusion, the record and the
            // event subscription are then never loaded or set up.
            if (drugs.isFailure) {

                emitNotification(
                    MonitorDrugInfusionProfileNotification.FailedToLoadDrugItems
                )

                return@launch
            }

            val drugInfusion = database.loadDrugInfusion(drugInfusionId)
            // originalEntity is set even when the result is null, as for an entry not yet stored.
            // The fields then keep their defaults.
            drugInfusion.onSuccess { infusion ->
                originalEntity.update { infusion }

                if (infusion != null) {
                    // Match by single drug ID OR combination ID
                    val drugItem = drugItemsList.find { item ->
                        when (item) {
                            is DrugItem.Single -> item.drug.id == infusion.drugId
                            is DrugItem.Combined -> item.id == infusion.drugId
                        }
                    }

                    // If nothing matches, the selection stays null and the row list stays empty.
                    // The time fields below are still restored.
                    drugItem?.let { item ->
                        _selectedDrugItem.value = item
                        _combinedDrugInfosList.update {
                            // Every row gets the single stored amount and dosage unit.
                            getCombinedDrugInfosList(item, infusion.amount, infusion.dosageUnit)
                        }
                    }

                    _startTime.update { infusion.timestamp }
                    _isContinuous.update { infusion.continuous }
                    _finalTime.update { infusion.finalTime }
                    _timeUnit.update { infusion.timeUnit }
                }
            }
            // A load failure only notifies; the record lookup below still runs.
            if (drugInfusion.isFailure) {
                emitNotification(
                    MonitorDrugInfusionProfileNotification.FailedToLoadMonitorDrugInfusion
                )
            }

            val record = database.loadAnestheticRecord(id.recordId)
            // A failed record load is ignored, and the reference timestamp stays null.
            record.getOrNull()?.let { rec ->
                val refTimestamp =
                    rec.recordEnd ?: rec.recordStart
                _referenceTimestamp.update { refTimestamp }
            }

            _loading.update { false }

            // Observe events addressed to this receiver: the drug picked in DrugsListScreen
            val onDrugItemPicked = DrugItemPickedHandler(this@MonitorDrugInfusionProfileViewModel)
            // The subscription starts only after the loaded values are written, so those values
            // cannot overwrite a drug picked afterwards.
            eventBus.observeEvents(receiverId) { onDrugItemPicked(it) }
        }
    }

    /**
     * Without a reference time, the clock-derived time is returned unchanged; otherwise the
     * adjustment is left to getTimeBasedOnReference.
     */
    private fun inferDateTimeBasedOnReference(currentTime: Long): Long {
        val referenceTimestamp = _referenceTimestamp.value
        if (referenceTimestamp == null) {
            return currentTime
        }

        return getTimeBasedOnReference(referenceTimestamp, currentTime)
    }

    /**
     * Builds today's local date at the given hour and minute, with zero seconds, in the system
     * time zone. It converts that to epoch milliseconds and then adjusts it with the reference.
     * LocalDateTime rejects an hour outside 0..23 or a minute outside 0..59.
     */
    fun setStartTime(hour: Int, minute: Int) {
        val currentTimeZone = Clock.System.now()
            .toLocalDateTime(TimeZone.currentSystemDefault())

        val timeToday = LocalDateTime(
            currentTimeZone.year,
            currentTimeZone.month.number,
            currentTimeZone.day,
            hour,
            minute,
        ).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()

        val dateTimeInstant = inferDateTimeBasedOnReference(timeToday)
        _startTime.update { dateTimeInstant }
    }

    /**
     * Works the same as setStartTime. It does not compare the result with the start time;
     * validationState flags an end earlier than the start.
     */
    fun setFinalTime(hour: Int, minute: Int) {
        val currentTimeZone = Clock.System.now()
            .toLocalDateTime(TimeZone.currentSystemDefault())

        val timeToday = LocalDateTime(
            currentTimeZone.year,
            currentTimeZone.month.number,
            currentTimeZone.day,
            hour,
            minute,
        ).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()

        val dateTimeInstant = inferDateTimeBasedOnReference(timeToday)
        _finalTime.update { dateTimeInstant }
    }

    override fun save() {
        // The validation check runs synchronously, so an invalid form never starts the write
        // coroutine.
        if (!validationState.value.isValid) {
            emitNotification(
                MonitorDrugInfusionProfileNotification.FailedToSaveMonitorDrugInfusion
            )
            return
        }
        val drugInfusionId = id.drugInfusionId
        val recordId = id.recordId

        scope.launch(AppDispatchers.io) {
            var allSaved = false
            try {
                // Row 0 reuses the entry's own id, so the stored entry is overwritten. Any further
                // row of a combination gets a new random id on each save.
                combinedDrugInfosList.value.forEachIndexed { index, drugItem ->
                    val currentId = if (index == 0) drugInfusionId else kotlin.uuid.Uuid.random()

                    val drugId = drugItem.id
                    // An unparsable amount becomes 0f, although validation has already rejected
                    // that case.
                    val amount = drugItem.amount.toFloatFromInputOrNull() ?: 0f

                    val drugInfusionElement = DrugInfusionElement(
                        drugId = drugId,
                        amount = amount,
                        timestamp = startTime.value ?: nowUtc(),
                        continuous = isContinuous.value,
                        finalTime = finalTime.value,
                        timeUnit = timeUnit.value,
                        id = currentId,
                        dosageUnit = drugItem.dosageUnit
                    )
                    val saved =
                        database.saveDrugInfusion(drugInfusionElement, recordId = recordId)
                    // The first failed row ends the coroutine. finally still runs, but allSaved is
                    // false.
                    if (saved.isFailure) {
                        emitNotification(
                            MonitorDrugInfusionProfileNotification.FailedToSaveMonitorDrugInfusion
                        )
                        return@launch
                    }
                }
                allSaved = true
            } finally {
                // The saved notification and onSaved are emitted only when every row was saved.
                // Rows saved before a failure stay stored.
                if (allSaved) {
                    emitNotification(MonitorDrugInfusionProfileNotification.MonitorDrugInfusionSaved)
                    _onSaved.emit(id)
                }
            }
        }
    }


    override fun delete() {
        // Only the entry's own id is deleted. Success emits onDeleted, and failure emits a
        // notification.
        scope.launch(AppDispatchers.io) {
            val deleted =
                database.deleteDrugInfusion(id.drugInfusionId)
            if (deleted.isSuccess) {
                _onDeleted.emit(Unit)
            }
            if (deleted.isFailure) {
                emitNotification(
                    MonitorDrugInfusionProfileNotification.FailedToDeleteMonitorDrugInfusion
                )
            }
        }
    }

    /**
     * Copies the same amount and dosage unit onto every row. A null drugItem gives an empty list,
     * which makes validation flag the amount.
     */
    private fun getCombinedDrugInfosList(
        drugItem: DrugItem?,
        amount: Float?,
        dosageUnit: DrugDosageUnit
    ): List<DrugInfos> {
        return when (drugItem) {
            is DrugItem.Single -> {
                listOf(
                    DrugInfos(
                        id = drugItem.drug.id,
                        name = stringsRepository.getDrugName(drugItem.drug),
                        amount = amount.toInputString(),
                        dosageUnit = dosageUnit
                    )
                )
            }

            is DrugItem.Combined -> {
                // One row per component drug, keyed by that drug's id so setAmount and
                // setDosageUnit can target it.
                drugItem.drugs.map { singleDrug ->
                    DrugInfos(
                        id = singleDrug.drug.id,
                        name = stringsRepository.getDrugName(singleDrug.drug),
                        amount = amount.toInputString(),
                        dosageUnit = dosageUnit
                    )
                }
            }

            else -> {
                emptyList()
            }
        }
    }

    // Functions to interact with the drug item selection

    fun selectDrugItem(drugItem: DrugItem?) {
        // Any earlier rows are replaced. The new rows have an empty amount (null converted through
        // toInputString) and UG_PER_KG as the unit.
        _selectedDrugItem.value = drugItem
        _combinedDrugInfosList.update {
            getCombinedDrugInfosList(drugItem, null, DrugDosageUnit.UG_PER_KG)
        }
    }

    fun setAmount(drugId: Int, amount: String) {
        // Only the row whose id equals drugId changes, and an unknown id leaves the list as it
        // was. The string is stored as typed.
        _combinedDrugInfosList.update {
            it.map { drug ->
                if (drug.id == drugId) {
                    drug.copy(amount = amount)
                } else {
                    drug
                }
            }
        }
    }

    fun setIsContinuous(isContinuous: Boolean) {
        _isContinuous.update { isContinuous }
        // Leaving continuous mode drops any final time. Entering it leaves the final time null
        // until setFinalTime is called.
        if (!isContinuous) {
            _finalTime.update { null }
        }
    }

    fun setTimeUnit(unit: InfusionTimeUnit) {
        _timeUnit.update { unit }
    }

    fun setDosageUnit(drugID: Int, unit: DrugDosageUnit) {
        // Only the matching row changes, in the same way as setAmount.
        _combinedDrugInfosList.update {
            it.map { drugInfos ->
                if (drugInfos.id == drugID) {
                    drugInfos.copy(dosageUnit = unit)
                } else {
                    drugInfos
                }
            }
        }
    }

    /**
     * Placeholder used when originalEntity is null. drugId -1 and amount 0 stand for "nothing
     * chosen", and the entry keeps its own id.
     */
    fun createEmpty(): DrugInfusionElement {
        val drugInfusionId = id.drugInfusionId
        return DrugInfusionElement(
            drugId = -1,
            amount = 0f,
            timestamp = nowUtc(),
            continuous = false,
            finalTime = null,
            timeUnit = InfusionTimeUnit.HOURS,
            id = drugInfusionId,
            dosageUnit = DrugDosageUnit.UG_PER_KG
        )
    }

    /**
     * Used by hasChanges. Only the first row belonging to the selected item feeds the entity, so
     * for a combination only that row's amount and unit are compared.
     */
    override fun createEntityFromFields(): DrugInfusionElement {
        val currentSelectedItem = _selectedDrugItem.value
        val currentDrugInfos = combinedDrugInfosList.value.find { infos ->
            when (currentSelectedItem) {
                is DrugItem.Single -> currentSelectedItem.drug.id == infos.id
                is DrugItem.Combined -> currentSelectedItem.drugs.any { it.drug.id == infos.id }
                else -> false
            }
        }

        val existing = originalEntity.value ?: createEmpty()

        return when {
            // With no selection or no matching row, the stored or empty entity is returned
            // unchanged, so time-only edits do not show up as changes.
            currentDrugInfos != null -> {
                existing.copy(
                    drugId = currentDrugInfos.id,
                    amount = currentDrugInfos.amount.toFloatFromInputOrNull() ?: 0f,
                    timestamp = startTime.value ?: nowUtc(),
                    continuous = isContinuous.value,
                    finalTime = finalTime.value,
                    timeUnit = timeUnit.value,
                    dosageUnit = currentDrugInfos.dosageUnit
                )
            }

            else -> existing
        }
    }
}
