package vet.inpulse.core.client.cloudSync.impl

import vet.inpulse.core.client.cloudSync.SyncStep

/**
 * Calls syncStaticData directly, with no step type or progress scope.
 */
suspend fun SyncManagerImpl.staticDataStep(): SyncStep =
        syncStaticData()
