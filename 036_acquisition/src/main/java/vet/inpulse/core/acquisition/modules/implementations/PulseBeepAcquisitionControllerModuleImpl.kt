package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import vet.inpulse.core.acquisition.modules.BeepSource
import vet.inpulse.core.acquisition.modules.BeepSourceControl
import vet.inpulse.core.acquisition.modules.PulseBeepAcquisitionControllerModule

/**
 * Acquisition controller module for pulse beeps (ECG + PPG).
 *
 * Combines the ECG and PPG beep streams, counts every beep in [BeepSourceControl],
 * filters them per the configured [BeepSource] preference, and re-emits the
 * surviving beeps on a single [beepStream].
 *
 * With [BeepSource.AUTO] only beeps from the source currently chosen by
 * [BeepSourceControl] pass; [BeepSource.ECG] / [BeepSource.PPG] pin a single source.
 */
class PulseBeepAcquisitionControllerModuleImpl(
    scope: CoroutineScope,
    ecgBeepStream: Flow<Unit>,
    ppgBeepStream: Flow<Unit>,
) : PulseBeepAcquisitionControllerModule {

    /**
     * Read on every beep, so a change applies to the next beep without restarting collection.
     */
    override var selectedBeepSource: BeepSource = BeepSource.AUTO

    private val beepSourceControl = BeepSourceControl()

    /**
     * With 20 extra slots, emit suspends only once 20 beeps are buffered for a slow subscriber,
     * which then backs up the merged input; with no subscribers, beeps are dropped.
     */
    private val _beepStream = MutableSharedFlow<BeepSource>(extraBufferCapacity = 20)
    override val beepStream = _beepStream.asSharedFlow()

    init {
        scope.launch {
            merge(
                ecgBeepStream.map { BeepSource.ECG },
                ppgBeepStream.map { BeepSource.PPG },
            ).onEach {
                // Every beep is counted before filtering, including beeps that are then dropped,
                // so the AUTO choice in beepSourceControl keeps tracking both sources even while
                // one is pinned.
                beepSourceControl.addCount(it)
            }.filter { source ->
                when (selectedBeepSource) {
                    BeepSource.ECG -> source == BeepSource.ECG
                    BeepSource.PPG -> source == BeepSource.PPG
                    // The source is read per beep, so a switch by beepSourceControl takes effect
                    // on the next beep.
                    BeepSource.AUTO -> source == beepSourceControl.getSource()
                }
            }.collect { source ->
                _beepStream.emit(source)
            }
        }
    }
}
