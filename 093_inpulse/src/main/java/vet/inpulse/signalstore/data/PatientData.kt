/*
 * Holds a patient's species, breed, weight and birthdate as a serializable sealed interface, whose
 * single V1 variant is tagged "V1" when serialized.
 */
package vet.inpulse.signalstore.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PatientData {
    /**
     * Every field is nullable, so any may be absent.
     */
    val speciesId: Int?
    val breedId: Int?
    val customSpecies: String?
    val customBreed: String?
    val weightKg: Float?
    val birthdateEpoch: Long?

    @Serializable
    @SerialName("V1")
    data class V1(
        override val speciesId: Int?,
        override val breedId: Int?,
        override val customSpecies: String?,
        override val customBreed: String?,
        override val weightKg: Float?,
        override val birthdateEpoch: Long?,
    ) : PatientData
}
