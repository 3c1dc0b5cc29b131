/*
 * A versioned, serializable phrase record. The sealed interface holds the fields every version
 * shares, and each version's SerialName is the type tag kotlinx.serialization writes, so stored V1
 * and V2 items can both be read back. Callers can use toV2 to handle the newest shape only. V1
 * items get default labels, and V2 items pass through unchanged.
 */
@file:OptIn(ExperimentalUuidApi::class)

package vet.inpulse.core.models.phraseBank

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PhraseBankItem {
    val id: Uuid
    val phrase: String
    val dateCreated: Long
    val dateModified: Long

    /**
     * tag defaults to null, so a V1 item can be built without one.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        override val id: Uuid,
        override val phrase: String,
        val tag: String? = null,
        override val dateCreated: Long,
        override val dateModified: Long,
    ) : PhraseBankItem

    /**
     * V2 adds labels. Its tag has no default, so every construction site must pass it explicitly,
     * even as null.
     */
    @Serializable
    @SerialName("V2")
    data class V2(
        override val id: Uuid,
        override val phrase: String,
        val tag: String?,
        val labels: List<PhraseLabel>,
        override val dateCreated: Long,
        override val dateModified: Long,
    ) : PhraseBankItem
}

// Legacy items get both the comments and conclusion labels.
fun PhraseBankItem.toV2(): PhraseBankItem.V2 =
    when (this) {
        is PhraseBankItem.V1 -> PhraseBankItem.V2(
            id = id,
            phrase = phrase,
            tag = tag,
            labels = listOf(PhraseLabel.COMMENTS, PhraseLabel.CONCLUSION),
            dateCreated = dateCreated,
            dateModified = dateModified
        )
        is PhraseBankItem.V2 -> this
    }
