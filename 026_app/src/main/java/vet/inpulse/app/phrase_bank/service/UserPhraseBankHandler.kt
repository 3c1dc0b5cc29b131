/*
 * Declares the phrase-bank operations without any user parameter: a flow of V2 phrase lists, plus
 * suspending save and delete calls that report their outcome as Result<Unit>.
 */
package vet.inpulse.app.phrase_bank.service

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel

@OptIn(ExperimentalUuidApi::class)
interface UserPhraseBankHandler {
    fun getPhrases(): Flow<List<PhraseBankItem.V2>>

    suspend fun savePhrase(
        id: Uuid,
        phrase: String,
        tag: String?,
        labels: List<PhraseLabel>
    ): Result<Unit>

    suspend fun deletePhrase(id: Uuid): Result<Unit>
}
