/*
 * Exposes the ECG remote-request sync as a manager extension that runs on the caller's coroutine
 * scope with the given connector.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

suspend fun SyncManagerImpl.syncEcgRemoteRequestsStep(
        scope: CoroutineScope,
        repo: SyncDBConnector): SyncStep =
        scope.syncEcgRemoteRequests(repo)
