/*
 * Converts a phrase bank item to V2, giving V1 items the sole label CONCLUSION.
 */
package vet.inpulse.core.models.phraseBank

fun PhraseBankItem.toV2(): PhraseBankItem.V2 = when (this) {
    is PhraseBankItem.V1 -> PhraseBankItem.V2(
        id, phrase, tag,
        listOf(PhraseLabel.CONCLUSION),
        dateCreated, dateModified
    )

    is PhraseBankItem.V2 -> this
}
