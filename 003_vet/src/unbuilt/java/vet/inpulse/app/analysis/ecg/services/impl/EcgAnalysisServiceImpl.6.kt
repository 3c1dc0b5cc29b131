/*
 * Turns a selection made on the down-sampled ECG view into a new morphology analysis.
 * createMorphologyAnalysis maps the selection back to original sample indexes and requires it to
 * fall inside one waveform. It slices every lead, optionally averaging complexes around the R
 * peaks, and resamples D2 to about 500 Hz for the segmentation creator. Markers are scaled back to
 * the recording's rate, and an EcgMorphologyAnalysisManagerImpl is built with earlier RR intervals
 * and the QTc preference, then stored under the next analysis number and selected. The state flow
 * goes to Creating first, and each return statement sets it to Finished with its result.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreator
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreatorResult
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.services.MorphologyAnalysisCreatorResult
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationResult
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType
import vet.inpulse.app.analysis.ecg.utils.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.app.analysis.ecg.utils.findWaveformIndexAndRelativeIndex
import vet.inpulse.app.analysis.ecg.utils.upSampledIndexes
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManagerImpl
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.childSupervisorScope

class EcgAnalysisServiceImpl : EcgAnalysisService, NotificationProducer<EcgAnalysisHandlerNotification>,
    KoinComponent {
    private val logger: LoggerInterface = get()
    /**
     * SupervisorJob keeps a failure in one manager's child scope from cancelling the other
     * managers created from this scope.
     */
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * Holds waveforms in the same order as waveformIndex, which is used to look them up directly.
     */
    private val processedData = MutableStateFlow<List<AnalysisWaveform>>(persistentListOf())

    override fun createMorphologyAnalysis(
        downSampledAbsoluteIndexes: IntRange,
        shouldBePromediated: Boolean,
    ): MorphologyAnalysisCreatorResult {
        // Set before any check, so observers see Creating even when an error result follows right
        // away.
        morphologyAnalysisState.update { EcgMorphologyAnalysisState.Creating }

        // An empty range has no first or last index to convert, so it is reported with the same
        // too-short error as the duration check.
        if (downSampledAbsoluteIndexes.isEmpty()) {
            return MorphologyAnalysisCreatorResult.Error
                .Segmentation(SegmentationResult.Error.SignalTooShort(100))
                .also { result ->
                    morphologyAnalysisState.update { EcgMorphologyAnalysisState.Finished(result) }
                }
        }

        // Read once so the index conversion, the waveform sizes and the sampling frequency all
        // come from one snapshot.
        val waveformsInfos = waveformsInfos.value
        val waveformsSizes = waveformsInfos.waveformsSizes
        val absoluteIndexes =
            convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
                downSampledAbsoluteIndexes,
                waveformsInfos,
            )

        // Each end of the selection is resolved to a waveform position (listIndex) and an offset
        // inside that waveform (relativeIndex).
        val waveformIndexAndRelativeIndexFirstIndex =
            findWaveformIndexAndRelativeIndex(
                waveformsSizes = waveformsSizes,
                index = absoluteIndexes.first,
            )
        val waveformIndexAndRelativeIndexLastIndex =
            findWaveformIndexAndRelativeIndex(
                waveformsSizes = waveformsSizes,
                index = absoluteIndexes.last,
            )

        // If the first index falls in waveform 0 and the last in waveform 1, the selection is
        // rejected rather than spliced across two recordings.
        val waveformIndex =
            if (waveformIndexAndRelativeIndexFirstIndex.listIndex ==
                waveformIndexAndRelativeIndexLastIndex.listIndex
            ) {
                waveformIndexAndRelativeIndexFirstIndex.listIndex
            } else {
                return MorphologyAnalysisCreatorResult.Error.SelectionIsOverTwoWaveforms.also { result ->
                    morphologyAnalysisState.update { EcgMorphologyAnalysisState.Finished(result) }
                }
            }

        val waveform = processedData.value[waveformIndex]

        val waveformIndexes = waveformIndexAndRelativeIndexFirstIndex.relativeIndex..waveformIndexAndRelativeIndexLastIndex.relativeIndex

        // The value is discarded; this only guarantees that D2 exists, which makes the non-null
        // assertion on complexesData later hold, since mapValues keeps the same keys.
        waveform.data[EcgLead.D2]
            ?: return MorphologyAnalysisCreatorResult.Error.RecordDataNotFound
                .also { result ->
                    morphologyAnalysisState.update { EcgMorphologyAnalysisState.Finished(result) }
                }

        // R peaks are kept only inside the selection and shifted to slice coordinates, e.g. a
        // range of 1000..1999 with an R peak at 1250 gives 250.
        val rIndexes =
            rIndexes.value[waveformIndex]
                .filter { rIndex -> rIndex in waveformIndexes }
                .map { rIndex -> rIndex - waveformIndexes.first }
        // Every lead is cut with the same inclusive range; when averaging is requested, the
        // relative R indexes drive it.
        val complexesData =
            waveform.data.mapValues { (_, data) ->
                data.sliceArray(waveformIndexes).let {
                    if (shouldBePromediated) averageComplexes(it, rIndexes) else it
                }
            }
        val d2Data = complexesData[EcgLead.D2]!!

        val samplingFrequency =
            waveformsInfos.samplingFrequencies[waveformIndex].toFloat()

        // The selection length is compared as a duration, so the limit of 100 samples at 500 Hz
        // stays the same at any sampling frequency.
        val selectionDuration = d2Data.size.sampleIndexToDuration(samplingFrequency)
        val minimumDuration = 100.sampleIndexToDuration(500f)
        if (selectionDuration < minimumDuration) {
            val error =
                SegmentationResult.Error.SignalTooShort(100)
            val result = MorphologyAnalysisCreatorResult.Error.Segmentation(error)
            morphologyAnalysisState.update { EcgMorphologyAnalysisState.Finished(result) }
            return result
        }

        // The segmentation model works on 500 Hz signals
        var resampleFactor = 1f
        // Rates within ±5 Hz of 500 are used as-is; a 250 Hz record gets a factor of 2 and is
        // resampled.
        val signal =
            if (samplingFrequency !in 495f..505f) {
                resampleFactor = 500f / samplingFrequency
                resample(d2Data, resampleFactor)
            } else {
                d2Data
            }

        // The species id may be null when no record info is present; fromSpeciesId picks the model
        // type from it.
        val speciesId = ecgAnalysisRecordInfo.value?.patientSpeciesId
        val speciesType = SegmentationTrainedModelType.fromSpeciesId(speciesId)
        val morphologyCreator: EcgMorphologyAnalysisCreator = get()
        val morphologyResult =
            morphologyCreator.create(
                speciesType = speciesType,
                range = 0..signal.size,
                signal = signal,
            )
        // A segmentation failure is wrapped in the same Segmentation error type as the too-short
        // case.
        if (morphologyResult is EcgMorphologyAnalysisCreatorResult.Error) {
            val error =
                morphologyResult.error

            val result = MorphologyAnalysisCreatorResult.Error.Segmentation(error)
            morphologyAnalysisState.update { EcgMorphologyAnalysisState.Finished(result) }
            return result
        }

        morphologyResult as EcgMorphologyAnalysisCreatorResult.Success

        // Markers found on the 500 Hz signal are brought back to the record's rate; with a factor
        // of 2 the up-sample frequency is 0.5.
        val upSampledIndexes =
            morphologyResult.markersIndexes.upSampledIndexes(
                upSampleFrequency = 1 / resampleFactor,
            )
        // Waveform-relative position of the first R peak in the selection, or the selection start
        // when it has none; it bounds which HRV beats count as previous.
        val previousRIndex =
            if (rIndexes.isNotEmpty()) {
                rIndexes.first() + waveformIndexes.first
            } else {
                waveformIndexAndRelativeIndexFirstIndex.relativeIndex
            }

        // Collects the RR intervals in milliseconds of beats at or before that position in this
        // waveform.
        val previousRR =
            this@EcgAnalysisServiceImpl.hrvData.value[waveformIndex]
                .filter { it.rIndex <= previousRIndex }
                .map { it.lastRRinMs }

        val qtcAlgorithm = preferencesViewModel.qtcAlgorithm.value
        // The new number follows the last key, e.g. keys 1, 2 and 3 give 4; an empty map gives 1.
        val analysisNumber =
            (morphologyAnalysesManagers.value.keys.lastOrNull() ?: 0) + 1

        val relativeWaveformIndexes =
            waveformIndexAndRelativeIndexFirstIndex.relativeIndex..waveformIndexAndRelativeIndexLastIndex.relativeIndex

        val morphologyAnalysisManager =
            EcgMorphologyAnalysisManagerImpl(
                morphologyAnalysisNumber = analysisNumber,
                waveformIndex = waveformIndex,
                waveFormEndIndexes = relativeWaveformIndexes,
                complexesData = complexesData,
                isPromediated = shouldBePromediated,
                samplingFrequency = samplingFrequency,
                scope = scope.childSupervisorScope {
                    // Each manager gets its own child scope, named with its number so its
                    // coroutines can be told apart.
                    CoroutineName("EcgMorphologyAnalysisManager $analysisNumber")
                },
                previousRRIntervals = previousRR,
                qAlgorithm = qtcAlgorithm,
                complexAxisMethod = EcgComplexAxisMethod.SANTILLI,
                initialDisabledMarkers =
                    recordLeads.value.associateWith { upSampledIndexes },
            )
        // The manager is registered before it is selected, so the selection always points at a
        // stored manager.
        morphologyAnalysesManagers.update { it.put(analysisNumber, morphologyAnalysisManager) }
        selectedMorphologyAnalysisManager.update { morphologyAnalysisManager }

        logger.d {
            "Morphology analysis created: $analysisNumber, absoluteIndexes selection: $downSampledAbsoluteIndexes, promediated: $shouldBePromediated"
        }

        // Success carries the analysis number and the waves the segmentation could not find.
        return MorphologyAnalysisCreatorResult.Success(
            morphologyNumber = analysisNumber,
            missingWaves = morphologyResult.missingWaves,
        ).also { result ->
            morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result,
                )
            }
        }
    }

}
