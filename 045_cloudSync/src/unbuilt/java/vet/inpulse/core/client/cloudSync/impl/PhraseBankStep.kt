/*
 * Exposes syncPhraseBank as a step, passing the current user id unchanged.
 */
package vet.inpulse.core.client.cloudSync.impl

import vet.inpulse.core.client.cloudSync.SyncStep

internal suspend fun SyncManagerImpl.syncPhraseBankStep(currentUserId: String): SyncStep =
    syncPhraseBank(currentUserId = currentUserId)
