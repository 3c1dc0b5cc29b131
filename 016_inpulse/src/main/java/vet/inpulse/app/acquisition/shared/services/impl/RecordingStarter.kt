/*
 * Suspends until the owner's canRecord flag first holds true, then tells the persistence handler
 * to start recording; the predicate passes the flag through unchanged.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.flow.first
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler

internal suspend fun RecordingStarter(
    owner: RecordAcquisitionHandlerImpl,
    handler: AcquisitionPersistenceHandler,
) {
    owner.canRecord.first(CanRecordPredicate())
    handler.startRecording()
}

private fun CanRecordPredicate(): (Boolean) -> Boolean {
    return { it }
}
