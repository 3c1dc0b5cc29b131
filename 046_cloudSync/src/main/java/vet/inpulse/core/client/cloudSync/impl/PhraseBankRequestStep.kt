/*
 * Exposes SyncManagerImpl's phrase-bank sync for one user as a SyncStep.
 */
package vet.inpulse.core.client.cloudSync.impl

import vet.inpulse.core.client.cloudSync.SyncStep

suspend fun SyncManagerImpl.phraseBankRequestStep(
        userId: String): SyncStep =
        syncPhraseBank(userId)
