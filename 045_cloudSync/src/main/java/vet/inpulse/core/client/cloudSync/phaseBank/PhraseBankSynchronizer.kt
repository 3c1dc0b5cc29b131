/*
 * Syncs one user's phrase bank file and reports a typed outcome; onDownload is a flow of Unit
 * events.
 */
package vet.inpulse.core.client.cloudSync.phaseBank

import kotlinx.coroutines.flow.Flow
import okio.Path

interface PhraseBankSynchronizer {
    val onDownload: Flow<Unit>

    suspend fun synchronizeUserPhraseBank(userId: String, file: Path): PhraseBankSyncResult
}
