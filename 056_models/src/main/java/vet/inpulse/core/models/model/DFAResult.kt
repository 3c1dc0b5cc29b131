/*
 * Serializable outcome: a Success holding a Float value, or a typed Error.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface DFAResult {
    @Serializable
    data class Success(
        val value: Float,
    ) : DFAResult

    /**
     * Sealed, so a when over failures can be exhaustive.
     */
    @Serializable
    sealed interface Error : DFAResult {
        @Serializable
        data object DataIsShortForThisScale : Error
    }
}
