/*
 * Runs the ECG remote-request sync as the ECG_REPORT_REQUEST step of SyncHelper, handing
 * executeStep the progress producer and a block that works on a caller-supplied coroutine scope
 * and database connector.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

internal suspend fun SyncManagerImpl.SyncHelper.ecgReportRequestStep(
        scope: ProducerScope<SyncProgress>,
        impl: SyncManagerImpl,
        asyncScope: CoroutineScope,
        repo: SyncDBConnector): SyncStep =
        executeStep(scope, SyncStepType.ECG_REPORT_REQUEST) {
                // with(impl) makes the manager an implicit receiver, so the call on asyncScope can
                // resolve against SyncManagerImpl's members.
                with(impl) { asyncScope.syncEcgRemoteRequests(repo) }
        }
