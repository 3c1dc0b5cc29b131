/*
 * Stateless singleton collector that starts recording on each non-null persistence handler it
 * receives; null emissions do nothing.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler

internal object StartRecordingCollector : FlowCollector<AcquisitionPersistenceHandler?> {
    override suspend fun emit(value: AcquisitionPersistenceHandler?) {
        value?.startRecording()
    }
}
