/*
 * Maps NIBP event bytes to named events; withValue turns null or unrecognized bytes into NONE.
 */
package vet.inpulse.miroza.core.device.data

enum class NibpEvent(val eventByte: Byte) {
    NONE(0),
    PROCEDURE_STARTED(1),
    CANCELLED(2),
    CALIBRATION_STARTED(3),
    SET_PRESSURE_STARTED(4),
    ADJUST_ZERO_STARTED(5),
    PROCEDURE_FINISHED(6);

    companion object {
        fun withValue(value: Byte?): NibpEvent {
            return entries.find { value != null && it.eventByte == value } ?: NONE
        }
    }
}
