package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.jvm.internal.Ref
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.combineDroppingAndCollect

/**
 * Subscribes to filtered waveforms, electrode inversion corrections and Cabrera
 * preference, recombines waveforms accordingly.
 */
@Suppress("ktlint:standard:function-naming")
private suspend fun WaveformsCombineJob(
    service: EcgAnalysisServiceImpl,
    waveformsInfo: Ref.ObjectRef<AnalysisWaveformsInfos>,
) = combineDroppingAndCollect(
    flow = service.filteredData,
    flow2 = service.electrodeInversionCorrections,
    flow3 = service.preferencesViewModel.useCabreraSystem,
    transform = waveformsCombiner(service, waveformsInfo),
)
