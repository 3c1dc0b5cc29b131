package vet.inpulse.app.deviceConfig.viewModels

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

// Cancels the previous leak test job, if any, and waits for it before running a new leak test
internal suspend fun performLeakTestAfter(previousJob: Job?, model: NibpLeakTestConfigViewModel) {
    // Waiting for the old job to finish keeps two leak tests from overlapping.
    previousJob?.cancelAndJoin()
    model.performLeakTest()
}
