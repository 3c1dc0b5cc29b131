/*
 * Pairs a patient with its owner, species and breed, each of which is null when absent.
 */
package vet.inpulse.core.models.model

data class FullPatient(
    val patient: Patient,
    val owner: Owner? = null,
    val species: Species? = null,
    val breed: Breed? = null,
)
