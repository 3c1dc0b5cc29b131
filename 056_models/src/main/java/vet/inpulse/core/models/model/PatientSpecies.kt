/*
 * A patient species is either a stored entry keyed by speciesId or a free-text custom name.
 */
package vet.inpulse.core.models.model

sealed interface PatientSpecies {
    val name: String

    data class FromDb(
        val speciesId: Int,
        override val name: String,
    ) : PatientSpecies

    data class Custom(
        override val name: String,
    ) : PatientSpecies
}
