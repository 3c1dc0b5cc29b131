/*
 * Relays requests to switch the ECG analysis module as a hot stream, with no replay, so requests
 * made while nothing collects are discarded.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules

class DefaultEcgAnalysisChangeModuleRequester : EcgAnalysisChangeModuleRequester {

    /**
     * One extra buffer slot with DROP_OLDEST means tryEmit never fails, and a backlog keeps only
     * the newest module.
     */
    override val onChangeToModuleRequest = MutableSharedFlow<EcgAnalysisModules>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun changeToModule(module: EcgAnalysisModules) {
        onChangeToModuleRequest.tryEmit(module)
    }

}
