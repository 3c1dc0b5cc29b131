/*
 * Converts stored integer codes into ventilation modes, and back again through dbValue.
 */
package vet.inpulse.core.models.model

enum class Ventilation(val dbValue: Int) {
    UNKNOWN(0),
    SPONTANEOUS(1),
    ASSISTED(2),
    CONTROLLED(3);

    companion object {
        fun parse(dbValue: Int?): Ventilation {
            // Null or unlisted codes, such as 7, give UNKNOWN instead of throwing.
            return entries.firstOrNull { it.dbValue == dbValue } ?: UNKNOWN
        }
    }
}
