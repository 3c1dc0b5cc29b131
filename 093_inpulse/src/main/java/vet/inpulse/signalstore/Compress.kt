package vet.inpulse.signalstore

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Compresses the ECG and PPG pulse, SpO2, temperature and capnography series concurrently. */
suspend fun SignalStore.compress() {
    // Returns only after all launches finish; a failure in one cancels the others and is rethrown.
    coroutineScope {
        launch {
            compressEcgPulse()
        }
        launch {
            compressPpgPulse()
        }
        launch {
            compressSpo2Step()
        }
        launch {
            compressTempStep()
        }
        launch {
            compressCapnoStep()
        }
    }
}
