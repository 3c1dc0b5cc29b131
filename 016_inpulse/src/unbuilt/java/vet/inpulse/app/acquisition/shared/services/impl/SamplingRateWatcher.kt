/*
 * Watches an ECG module's pads state and sampling rate, and feeds every combined update to
 * CanRecordCollector, which keeps canRecord current.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.flow.combine
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule

internal suspend fun SamplingRateWatcher(
    module: EcgAcquisitionControllerModule,
    owner: RecordAcquisitionHandlerImpl,
) {
    val nominal = module.getNominalSamplingRate().nominal
    // Sampling rates within 2.5% of the nominal rate are accepted
    val delta = nominal * .025

    // For a nominal 250, delta is 6.25, which gives an accepted range of 243.75..256.25.
    val range = (nominal - delta)..(nominal + delta)
    // combine emits once both flows have a value and again whenever either changes, and collect
    // keeps suspending while the flows stay active.
    combine(
        flow = module.isPadsActive,
        flow2 = module.samplingRate,
        transform = ::PadsAndRateCombiner
    ).collect(CanRecordCollector(
        owner = owner,
        range = range,
        nominal = nominal
    ))
}
