/*
 * Declares per-user phrase bank access. Reading is a flow, saving and deleting report their
 * outcome through Result, and the tag check is a plain non-suspending call.
 */
package vet.inpulse.core.client.phraseBank

import kotlinx.coroutines.flow.Flow
import kotlin.uuid.Uuid
import vet.inpulse.core.models.phraseBank.PhraseBank

interface PhraseBankHandler {
    fun getUsersPhraseBank(userId: String): Flow<PhraseBank>
    suspend fun savePhrase(id: Uuid, phrase: String, tag: String?, userId: String): Result<Unit>
    suspend fun deletePhrase(id: Uuid, userId: String): Result<Unit>
    fun isTagAlreadyExist(tag: String?, userId: String): Boolean
}
