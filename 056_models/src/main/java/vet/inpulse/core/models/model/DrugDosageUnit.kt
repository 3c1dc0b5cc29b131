/*
 * Turns dosage unit names stored in the database into enum constants, each holding a display
 * string; null or unrecognized values fall back to UNKNOWN, and unrecognized ones are logged as a
 * warning.
 */
package vet.inpulse.core.models.model

import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.log.coreLogModule

enum class DrugDosageUnit(val readableUnit: String) {
    UNKNOWN("?"),
    UG_PER_KG("μg/kg"),
    MG_PER_KG("mg/kg"),
    G_PER_KG("g/kg"),
    UI_PER_KG("UI/kg"),
    UG_PER_M2("μg/m²"),
    PERCENTAGE("%");

    companion object {
        private val logger: LoggerInterface = coreLogModule.getLogger("DrugDosageUnit")

        fun parse(dbValue: String?) : DrugDosageUnit =
            try {
                // valueOf needs the exact constant name, so "mg/kg" or "mg_per_kg" throws and ends
                // in the catch below.
                dbValue?.let { valueOf(it) } ?: UNKNOWN
            } catch (ex: IllegalArgumentException) {
                logger.w { "Failed to parse DrugDosageUnit from DB - Unknown value: [$dbValue]" }
                UNKNOWN
            }
    }
}
