/*
 * Formats a patient as one comma-separated line for reports, with species, breed, age and weight
 * text supplied by the strings repository.
 */
package vet.inpulse.core.models.report

import kotlin.time.Clock
import vet.inpulse.core.models.model.FullPatient
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Age is measured against referenceDateToDisplayAge, which defaults to the current time. Pass a
 * fixed instant for reproducible output.
 */
fun FullPatient.toReportString(r: StringsRepository, referenceDateToDisplayAge: Long = Clock.System.now().toEpochMilliseconds()): String {
    return buildString {
        append(patient.name)
        when (patient.gender) {
            Gender.MALE -> append(", M")
            Gender.FEMALE -> append(", F")
            else -> {}
        }
        species?.let { append(", ${r.getSpecies(it)}") }
        breed?.let { append(", ${r.getBreed(it)}") }
        patient.birthDate?.let { append(", ${r.getAge(it, referenceDateToDisplayAge)}") }
        // A missing or non-positive weight is skipped, as are null fields and other genders. A
        // male with only a name set gives "Rex, M".
        patient.weight?.takeIf { it > 0 }?.let { append(", ${r.getWeight(it)}") }
    }
}
