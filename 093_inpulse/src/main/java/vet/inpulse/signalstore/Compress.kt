package vet.inpulse.signalstore

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Compresses the ECG and PPG pulse data concurrently. */
suspend fun SignalStore.compress() {
    // Returns only after both launches finish; a failure in one cancels the other and is rethrown.
    coroutineScope {
        launch {
            compressEcgPulse()
        }
        launch {
            compressPpgPulse()
        }
    }
}
