/*
 * Binds one fixed userId to a PhraseBankHandler, so callers act on that user's phrases without
 * passing the id. Each method forwards its arguments unchanged with userId appended and returns
 * the handler's Flow or Result as is. No state is held beyond the two constructor values.
 */
package vet.inpulse.app.phrase_bank.service

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

import vet.inpulse.core.client.phraseBank.PhraseBankHandler
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel

@OptIn(ExperimentalUuidApi::class)
class UserPhraseBankHandlerImpl(
    private val userId: String,
    private val handler: PhraseBankHandler
) : UserPhraseBankHandler {

    override fun getPhrases(): Flow<List<PhraseBankItem.V2>> {
       return handler.getUserPhrases(userId)
    }

    override suspend fun savePhrase(
        id: Uuid,
        phrase: String,
        tag: String?,
        labels: List<PhraseLabel>
    ): Result<Unit> {
        // The id is passed through as given, so whether it creates or overwrites a phrase is
        // decided by the handler.
        return handler.savePhrase(id, phrase, tag, labels, userId)
    }

    override suspend fun deletePhrase(id: Uuid): Result<Unit> {
        return handler.deletePhrase(id, userId)
    }
}
