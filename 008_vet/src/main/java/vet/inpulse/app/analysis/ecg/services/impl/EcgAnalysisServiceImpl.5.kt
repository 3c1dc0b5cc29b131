package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineName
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
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManagerImpl
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.findWaveformIndexAndRelativeIndex
import vet.inpulse.app.shared.utils.analysis.ecg.upSampledIndexes
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.utils.childSupervisorScope

class EcgAnalysisServiceImpl : EcgAnalysisService, NotificationProducer<EcgAnalysisHandlerNotification>,
    KoinComponent {
    override fun createMorphologyAnalysis(
        downSampledAbsoluteIndexes: IntRange,
        shouldBePromediated: Boolean,
    ): MorphologyAnalysisCreatorResult {
        // State goes to Creating before any check, and every return below first sets Finished, so
        // observers never stay stuck in Creating.
        morphologyAnalysisState.update { EcgMorphologyAnalysisState.Creating }
        // An empty selection is reported as the same too-short error as the duration check further
        // down.
        if (downSampledAbsoluteIndexes.isEmpty()) {
            val result =
                MorphologyAnalysisCreatorResult.Error.Segmentation(
                    SegmentationResult.Error.SignalTooShort(100)
                )

            morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result =
                        result
                )
            }
            return result
        }
        val waveformsInfos = waveformsInfos.value
        val waveformsSizes = waveformsInfos.waveformsSizes
        val absoluteIndexes = convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
            downSampledAbsoluteIndexes,
            waveformsInfos
        )

        val waveformIndexAndRelativeIndexFirstIndex = findWaveformIndexAndRelativeIndex(
            waveformsSizes,
            absoluteIndexes.first
        )
        val waveformIndexAndRelativeIndexLastIndex = findWaveformIndexAndRelativeIndex(
            waveformsSizes,
            absoluteIndexes.last
        )
        val waveformIndex = waveformIndexAndRelativeIndexFirstIndex.listIndex
        // The first and last samples are located separately. A selection crossing a waveform
        // boundary is rejected because the slicing below works on one waveform only.
        if (waveformIndex != waveformIndexAndRelativeIndexLastIndex.listIndex) {
            val result = MorphologyAnalysisCreatorResult.Error.SelectionIsOverTwoWaveforms

            this@EcgAnalysisServiceImpl.morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result = result,
                )
            }

            return result
        }
        val waveform = processedData.value[waveformIndex]
        val waveStartIndex = waveformIndexAndRelativeIndexFirstIndex.relativeIndex
        val waveformIndexes =
            waveStartIndex..waveformIndexAndRelativeIndexLastIndex.relativeIndex
        val data = waveform.data[EcgLead.D2]

        if (data == null) {
            val result = MorphologyAnalysisCreatorResult.Error.RecordDataNotFound

            this@EcgAnalysisServiceImpl.morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result = result,
                )
            }

            return result
        }


        // R indexes inside the selection, relative to the selection start
        val rIndexes = rIndexes.value[waveformIndex].filter {
            // Both ends are inclusive, so an R peak on the selection edge is kept.
            it <= waveformIndexes.last && waveformIndexes.first <= it
        }.map {
            it - waveStartIndex
        }

        // Every lead is cut with the same range and, when averaging, uses the same R positions.
        val complexesData = waveform.data.mapValues {
            val selectedData = it.value.sliceArray(waveformIndexes)

            if (shouldBePromediated) {
                averageComplexes(selectedData, rIndexes)
            } else {
                selectedData
            }
        }
        // Non-null because D2 was checked above and mapValues keeps every key.
        val d2Data = complexesData[EcgLead.D2]!!

        val originalSamplingFrequency = waveformsInfos.samplingFrequencies[waveformIndex].toFloat()
        val selectionDuration = sampleIndexToDuration(d2Data.size, originalSamplingFrequency)
        // The limit is the duration of 100 samples at 500 Hz, so selections at other rates are
        // compared by time rather than by sample count.
        val minDuration = sampleIndexToDuration(100, 500f)
        if (selectionDuration < minDuration) {
            val result =
                MorphologyAnalysisCreatorResult.Error.Segmentation(
                    SegmentationResult.Error.SignalTooShort(100)
                )

            morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result =
                        result
                )
            }
            return result
        }

        // The segmentation model works on 500 Hz signals
        val needResample = !(495f <= originalSamplingFrequency && originalSamplingFrequency <= 505f)
        val resampleFactor: Float
        val toModel = if (needResample) {
            resampleFactor = 500f / originalSamplingFrequency
            resample(d2Data, resampleFactor)
        } else {
            resampleFactor = 1f
            d2Data
        }

        val species = ecgAnalysisRecordInfo.value?.patientSpeciesId
        val modelType =
            SegmentationTrainedModelType.fromSpeciesId(species)

        val segmentator = get<EcgMorphologyAnalysisCreator>()
        val creatorResult =
            segmentator.create(
                modelType = modelType,
                absoluteIndexes = 0..toModel.size,
                data = toModel,
            )


        if (creatorResult is EcgMorphologyAnalysisCreatorResult.Error) {
            val result = MorphologyAnalysisCreatorResult.Error.Segmentation(creatorResult.error)

            this@EcgAnalysisServiceImpl.morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result = result,
                )
            }

            return result
        }
        // Cannot fail, since the Error case returned above.
        creatorResult as EcgMorphologyAnalysisCreatorResult.Success

        val morphologyAnalysis = creatorResult.markersIndexes


        // Markers come back in the model's 500 Hz index space. Scaling by 1 / factor maps them
        // back, so with factor 2 a marker at 400 becomes 200.
        val markersDownSampledIndexes = morphologyAnalysis.upSampledIndexes(1 / resampleFactor)

        // Waveform-relative cut-off for earlier beats: the first R peak in the selection, or the
        // selection start when it has none.
        val previousRIndexesFilter = if (rIndexes.isNotEmpty()) {
            rIndexes.first() + waveStartIndex
        } else {
            waveformIndexAndRelativeIndexFirstIndex.relativeIndex
        }
        val previousRr = hrvData.value[waveformIndex].filter {
            it.rIndex <= previousRIndexesFilter
        }.map {
            it.lastRRinMs
        }
        val qtcAlgorithm = preferencesViewModel.qtcAlgorithm.value
        // New number is one past the last key in the map's iteration order, or 1 when there are no
        // analyses yet.
        val lastKey = morphologyAnalysesManagers.value.keys.lastOrNull() ?: 0
        val analysisNumber = lastKey + 1
        val manager = EcgMorphologyAnalysisManagerImpl(
            analysisNumber = analysisNumber,
            waveformIndex = waveformIndex,
            relativeIndexes =
                waveformIndexAndRelativeIndexFirstIndex.relativeIndex..
                        waveformIndexAndRelativeIndexLastIndex.relativeIndex,
            data = complexesData,
            averageComplexesPerformed = shouldBePromediated,
            samplingFrequency = originalSamplingFrequency,
            scope = scope.childSupervisorScope {
                CoroutineName("EcgMorphologyAnalysisManager $analysisNumber")
            },
            previousRr = previousRr,
            qtcAlgorithm = qtcAlgorithm,
            method = EcgComplexAxisMethod.SANTILLI,
            markersIndexes = recordLeads.value.associateWith { markersDownSampledIndexes },
        )
        // Registered before being selected, so the selected manager is always present in the map.
        morphologyAnalysesManagers.update {
            it.put(analysisNumber, manager)
        }
        selectedMorphologyAnalysisManager.update {
            manager
        }

        logger.d {
            "Morphology analysis created: $analysisNumber, absoluteIndexes selection:" +
                    " $downSampledAbsoluteIndexes, promediated: $shouldBePromediated"
        }

        val result =
            MorphologyAnalysisCreatorResult.Success(
                managerId = analysisNumber,
                missingWaves = creatorResult.missingWaves
            )

        morphologyAnalysisState.update {
            EcgMorphologyAnalysisState.Finished(
                result =
                    result
            )
        }


        return result

    }
}
