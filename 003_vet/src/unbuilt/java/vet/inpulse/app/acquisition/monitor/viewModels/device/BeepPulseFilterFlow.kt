/*
 * Wraps a beep source flow so each collection of it passes through BeepPulseFilterCollector, which
 * suppresses beeps while the model's pulse beep sound is off.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.BeepSource

class BeepPulseFilterFlow(
    private val source: Flow<BeepSource>,
    private val model: MonitorAcquisitionDeviceViewModel
) : Flow<BeepSource> {
    override suspend fun collect(collector: FlowCollector<BeepSource>) {
        source.collect(BeepPulseFilterCollector(collector, model))
    }
}
