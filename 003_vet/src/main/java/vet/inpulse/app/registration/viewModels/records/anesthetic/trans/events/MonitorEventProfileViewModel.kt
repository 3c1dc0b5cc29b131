/*
 * Backs an edit screen for one monitor event of an anesthetic record. On construction a background
 * coroutine loads the event into three state flows, then loads the record's reference timestamp.
 * Those flows feed eagerly combined validation and change-detection flows. createEntityFromFields
 * merges them onto the loaded entity, or an empty one, for both comparison and saving. An hour and
 * minute entered by the user are placed on today's date, then passed through the reference-based
 * inference before being stored.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseProfileViewModel
import vet.inpulse.shared.utils.getTimeBasedOnReference
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.MonitorEventType

class MonitorEventProfileViewModel(
    id: MonitorEventId,
) : BaseProfileViewModel<
        MonitorEventId,
        MonitorEventProfileNotification,
        MonitorEventProfileValidationState,
        MonitorEventElement,
        >(id) {
    /**
     * Starts as SURGERY_START and is overwritten only when a stored event loads. A screen with no
     * loaded event therefore differs from createEmpty, which uses UNKNOWN.
     */
    private val _eventType = MutableStateFlow(MonitorEventType.SURGERY_START)
    val eventType = _eventType.asStateFlow()

    /**
     * Null means no time has been chosen yet. Validation reports this, and save stops before
     * writing.
     */
    private val _dateTime = MutableStateFlow<Long?>(null)
    val dateTime = _dateTime.asStateFlow()

    /**
     * Reference timestamp used to infer the date of a time entered by the user.
     * Loaded from the associated anesthetic record's recordEnd or recordStart.
     * Stored as epoch milliseconds.
     */
    private val _referenceTimestamp = MutableStateFlow<Long?>(null)

    private val _customEventDescription = MutableStateFlow<String?>(null)
    val customEventDescription = _customEventDescription.asStateFlow()

    /**
     * Recomputed on every field change; the initial value covers the moment before combine first
     * emits. An UNKNOWN type with a description of "  " fails the second check, while any other
     * type passes it whatever the description.
     */
    override val validationState =
        combine(
            _dateTime,
            _eventType,
            _customEventDescription,
        ) { date, type, description ->
            MonitorEventProfileValidationState(
                date == null,
                type == MonitorEventType.UNKNOWN && description.isNullOrBlank(),
            )
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            MonitorEventProfileValidationState(),
        )

    /**
     * The rebuilt entity is compared against originalEntity. While that is null (not yet loaded,
     * or not found), the comparison is always unequal, so this reads true.
     */
    override val hasChanges =
        combine(
            originalEntity,
            _eventType,
            _dateTime,
            _customEventDescription,
        ) { values ->
            // values[0] is the original entity as loaded
            values[0] != createEntityFromFields()
        }.stateIn(scope, SharingStarted.Eagerly, false)

    init {
        scope.launch(AppDispatchers.io) {
            _loading.update { true }
            // If loading succeeds but returns null, originalEntity stays null and the fields keep
            // their defaults.
            database.loadMonitorEvent(id.eventId).apply {
                if (isSuccess) {
                    getOrNull().let { event ->
                        originalEntity.update { event }

                        event?.let {
                            _eventType.update { event.eventType }
                            _dateTime.update { event.timestamp }
                            _customEventDescription.update { event.eventDescription }
                        }
                    }
                }

                // Only a failed load notifies; a missing event is silent.
                if (isFailure) {
                    emitNotification(MonitorEventProfileNotification.FailedToLoadMonitorEvent)
                }
            }

            // Load reference timestamp from associated anesthetic record
            database.loadAnestheticRecord(id.recordId).getOrNull()?.let { record ->
                // Use recordEnd if available, otherwise recordStart as reference point
                val refTimestamp = record.recordEnd ?: record.recordStart
                // Any failure to load the record is ignored, leaving the reference null. setTime
                // then stores today's date unchanged.
                _referenceTimestamp.update { refTimestamp }
            }
            // Loading is cleared only after both the event and the record lookups finish.
            _loading.update { false }
        }
    }

    /**
     * Copying the loaded entity keeps its id and any fields not edited here. Without a loaded
     * entity, createEmpty supplies the base.
     */
    override fun createEntityFromFields(): MonitorEventElement {
        val entity = originalEntity.value ?: createEmpty()
        return entity.copy(
            timestamp = this.dateTime.value ?: nowUtc(),
            eventDescription = this.customEventDescription.value,
            eventType = this.eventType.value,
        )
    }

    /**
     * Infers the correct timestamp (epoch milliseconds) for a time based on the reference timestamp.
     * Returns the given time unchanged when no reference timestamp is known.
     */
    private fun inferDateTimeBasedOnReference(currentTime: Long): Long {
        // The elvis return exits the whole function before the call, so the helper runs only when
        // a reference exists.
        getTimeBasedOnReference(_referenceTimestamp.value ?: return currentTime, currentTime).let {
            return it
        }
    }

    override fun save() {
        // validationState is shared eagerly, so its value already reflects the latest field
        // updates.
        if (!validationState.value.isValid) {
            emitNotification(MonitorEventProfileNotification.FailedToSaveMonitorEvent)
            return
        }
        scope.launch(AppDispatchers.io) {
            val element = createEntityFromFields()
            val recordId = id.recordId
            // Success sends the notification first, then emits the event id on _onSaved.
            database.saveMonitorEvent(element, recordId).apply {
                if (isSuccess) {
                    emitNotification(MonitorEventProfileNotification.MonitorEventSaved)
                    _onSaved.emit(id)
                } else {
                    emitNotification(MonitorEventProfileNotification.FailedToSaveMonitorEvent)
                }
            }
        }
    }

    override fun delete() {
        scope.launch(AppDispatchers.io) {
            // Delete runs without checking validation. Success emits only on _onDeleted, with no
            // notification.
            database.deleteMonitorEvent(id.eventId).onSuccess {
                _onDeleted.emit(Unit)
            }.onFailure {
                emitNotification(MonitorEventProfileNotification.FailedToDeleteMonitorEvent)
            }
        }
    }

    fun selectEventType(eventType: MonitorEventType) {
        _eventType.update { eventType }
    }

    fun setDateTime(dateTime: Long?) {
        _dateTime.update { dateTime }
    }

    /**
     * For input 14 and 30, this builds today's 14:30:00.000 in the system time zone. It converts
     * that to epoch milliseconds, then lets the reference timestamp adjust the date.
     */
    fun setTime(hour: Int, minute: Int) {
        // Set the time, and infer the correct date based on the reference timestamp
        val timeZone = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        val localNow = now.toLocalDateTime(timeZone)

        // Create a new time on the current day, then convert back to Instant
        val timeToday = LocalDateTime(
            year = localNow.year,
            month = localNow.month.number,
            day = localNow.day,
            hour = hour,
            minute = minute,
            second = 0,
            nanosecond = 0,
        )
        val instant = timeToday.toInstant(timeZone)
        val inferredDateTime = inferDateTimeBasedOnReference(instant.toEpochMilliseconds())
        _dateTime.update { inferredDateTime }
    }

    fun setCustomEventDescription(description: String?) {
        _customEventDescription.update { description }
    }

    /**
     * Used only as a fallback base. It takes the event id from the constructor and the current
     * time.
     */
    fun createEmpty(): MonitorEventElement =
        MonitorEventElement(
            eventType = MonitorEventType.UNKNOWN,
            timestamp = nowUtc(),
            eventDescription = null,
            id = id.eventId,
        )
}
