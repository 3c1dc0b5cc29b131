/*
 * Combines the R indexes, morphology analysis managers, selected manager and a waveforms flow
 * built from the shared waveform info reference into one collection.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.jvm.internal.Ref
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.combineAndCollect

internal suspend fun EcgAnalysisServiceImpl.collectMorphologyAnalyses(
    waveformsInfo: Ref.ObjectRef<AnalysisWaveformsInfos>,
) = combineAndCollect(
    this.rIndexes,
    this.morphologyAnalysesManagers,
    this.selectedMorphologyAnalysisManager,
    this.waveformsCombiner(
        waveformsInfo = waveformsInfo,
    ),
)
