/*
 * Checks a monitor event's fields: a missing date-time is invalid, and a null or blank description
 * is an error only for CUSTOM events.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events

import vet.inpulse.core.models.model.MonitorEventType

internal class MonitorEventValidationCheck {
    /**
     * A null or non-CUSTOM event type never flags the description.
     */
    operator fun invoke(
        dateTime: Long?,
        eventType: MonitorEventType?,
        description: String?,
    ): MonitorEventProfileValidationState =
        MonitorEventProfileValidationState(
            isDateTimeInvalid = dateTime == null,
            isDescriptionError =
                eventType == MonitorEventType.CUSTOM && description.isNullOrBlank(),
        )
}
