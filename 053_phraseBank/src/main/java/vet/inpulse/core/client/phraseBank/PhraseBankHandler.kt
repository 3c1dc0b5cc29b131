/*
 * Declares the contract for streaming a user's phrase bank and for saving, deleting and
 * tag-checking that user's phrases.
 */
package vet.inpulse.core.client.phraseBank

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.uuid.Uuid
import vet.inpulse.core.models.phraseBank.PhraseBank
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel
import vet.inpulse.core.models.phraseBank.toV2

interface PhraseBankHandler {
    fun getUsersPhraseBank(userId: String): Flow<PhraseBank>

    /**
     * Default body: every bank emitted by getUsersPhraseBank is re-emitted as its phrases
     * converted with toV2, so implementers only need to supply the bank flow.
     */
    fun getUserPhrases(userId: String): Flow<List<PhraseBankItem.V2>> =
        getUsersPhraseBank(userId).map { bank -> bank.phrases.map { it.toV2() } }

    suspend fun savePhrase(
        id: Uuid,
        phrase: String,
        tag: String?,
        labels: List<PhraseLabel>,
        userId: String,
    ): Result<Unit>

    suspend fun deletePhrase(id: Uuid, userId: String): Result<Unit>

    fun isTagAlreadyExist(tag: String?, userId: String): Boolean
}
