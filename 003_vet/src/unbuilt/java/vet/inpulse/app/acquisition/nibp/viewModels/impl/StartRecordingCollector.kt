/*
 * Flow collector that calls startRecording on each non-null persistence handler it receives and
 * ignores null emissions.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler

private object StartRecordingCollector :
    FlowCollector<AcquisitionPersistenceHandler?> {


    override suspend fun emit(value: AcquisitionPersistenceHandler?) {
        value?.startRecording()
    }

}
