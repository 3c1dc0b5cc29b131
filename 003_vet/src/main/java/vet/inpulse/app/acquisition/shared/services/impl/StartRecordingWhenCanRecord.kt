/*
 * Suspends until canRecord first holds true, then calls startRecording once; if that never
 * happens, it waits until cancelled.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.flow.first
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler

private suspend fun RecordAcquisitionHandlerImpl.startRecordingWhenCanRecord(handler: AcquisitionPersistenceHandler) {
    canRecord.first { it }
    handler.startRecording()
}
