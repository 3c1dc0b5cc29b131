/*
 * Builds a one-line, comma-separated patient summary for reports, taking species, breed, age and
 * weight text from a StringsRepository.
 */
package vet.inpulse.core.models.report

import kotlin.time.Clock
import vet.inpulse.core.models.model.FullPatient
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.repository.StringsRepository

fun FullPatient.toReportString(
    r: StringsRepository,
    referenceDateToDisplayAge: Long = Clock.System.now().toEpochMilliseconds(),
) : String {
    return buildString {
        append(patient.name)
        // Only MALE and FEMALE add a letter, giving e.g. "Rex, M"; any other gender adds nothing.
        when (patient.gender) {
            Gender.MALE -> append(", M")
            Gender.FEMALE -> append(", F")
            else -> {
            }
        }
        species?.let { append(", ${r.getSpecies(it)}") }
        breed?.let { append(", ${r.getBreed(it)}") }
        // Age is measured against referenceDateToDisplayAge, which defaults to the current time,
        // so passing a fixed date makes the output repeatable.
        patient.birthDate?.let {
            append(", ${r.getAge(it, referenceDateToDisplayAge)}")
        }
        patient.weight?.let {
            // A zero or negative weight is skipped, just like a null one.
            if (it > 0) {
                append(", ${r.getWeight(it)}")
            }
        }
    }
}
