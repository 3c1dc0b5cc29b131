/*
 * Holds phrase bank items in a versioned, serializable container.
 */
package vet.inpulse.core.models.phraseBank

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PhraseBank {
    val phrases: List<PhraseBankItem>

    @Serializable
    @SerialName("V1")
    data class V1(override val phrases: List<PhraseBankItem>) : PhraseBank
}
