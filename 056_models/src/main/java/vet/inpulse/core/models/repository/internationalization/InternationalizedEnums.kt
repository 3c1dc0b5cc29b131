/*
 * Contract for turning model enums and CommonStrings keys into display text. An implementation
 * supplies each abstract method, and the default asaClassification builds on get(CommonStrings).
 * Several parameters are nullable, so implementations must also return text for a missing value.
 */
package vet.inpulse.core.models.repository.internationalization

import vet.inpulse.core.models.model.ASA
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.PatientState
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.Ventilation

interface InternationalizedEnums {
    fun monitorEventType(monitorEventType: MonitorEventType): String

    fun recordType(recordType: RecordType): String

    operator fun get(error: ApplicationErrorType): String = TODO()

    operator fun get(key: CommonStrings): String

    fun gender(gender: Gender?): String

    fun humanGender(gender: Gender?): String

    /**
     * Roman numerals are not translated, so only the UNKNOWN and null cases call get. For example,
     * ASA.III gives "III" in any implementation.
     */
    fun asaClassification(asa: ASA?): String = when (asa) {
        ASA.I -> "I"
        ASA.II -> "II"
        ASA.III -> "III"
        ASA.IV -> "IV"
        ASA.V -> "V"
        ASA.UNKNOWN -> get(CommonStrings.UNKNOWN)
        null -> get(CommonStrings.UNKNOWN)
    }

    fun hydration(hydration: Hydration?): String

    fun pain(pain: Pain?): String

    fun ventilation(ventilation: Ventilation?): String

    fun patientState(state: PatientState?): String

    fun knownSpecies(knownSpecies: KnownSpecies): String
}
