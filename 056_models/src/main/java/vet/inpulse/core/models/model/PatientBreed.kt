/*
 * A patient breed is either a stored entry keyed by breedId or a free-text custom name.
 */
package vet.inpulse.core.models.model

sealed interface PatientBreed {
    val name: String

    data class FromDb(
        val breedId: Int,
        override val name: String,
    ) : PatientBreed

    data class Custom(
        override val name: String,
    ) : PatientBreed
}
