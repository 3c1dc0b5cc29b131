/*
 * Holds the editing state of an ECG analysis session: R-peak index lists per waveform, the HRV
 * selection range, report comments and conclusion, the chosen report author, favourite parameters
 * and a keyed map of selected report parameters. Most methods change state by replacing a state
 * flow's value through update. Lists are copied before they are edited. Phrase insertion looks a
 * phrase up in the phrase bank list and then goes through the same update methods that callers use
 * directly. Loading the author by id runs on the injected scope, so the result arrives after the
 * call returns.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.getEcgReportParameterType
import vet.inpulse.app.shared.analysis.ecg.data.isSuggested
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import kotlin.uuid.Uuid
import kotlin.ranges.IntRange

class EcgAnalysisServiceImpl(
    val ecgAnalysisRepository: EcgAnalysisRepository,
    internal val preferencesViewModel: AppPreferences,
    internal val scope: CoroutineScope,
) : EcgAnalysisService,
    KoinComponent,
    NotificationProducer<EcgAnalysisHandlerNotification> {
    /**
     * R index in selected data
     */
    internal val _unsortedRIndexes: MutableStateFlow<List<List<Int>>> =
        MutableStateFlow(
            emptyList(),
        )

    private fun deleteRIndex(
        waveformIndex: Int,
        relativeRIndex: Int,
    ) {
        // Each inner list is copied, so the previous flow value is never mutated in place. A
        // waveformIndex outside the outer list throws.
        _unsortedRIndexes.update { listOfRIndex ->
            val rIndex = listOfRIndex.map { it.toMutableList() }
            // This removes the value, not the position. If the value is absent, the list is left
            // unchanged.
            rIndex[waveformIndex].remove(relativeRIndex)
            rIndex
        }
    }

    private fun insertRIndex(
        waveformIndex: Int,
        relativeRIndex: Int,
    ) {
        _unsortedRIndexes.update { listOfRIndex ->
            val rIndex = listOfRIndex.map { it.toMutableList() }
            val wfRIndex = rIndex[waveformIndex]
            // Insert before the first larger index, or append when there is none
            val indexToInsert = wfRIndex.indexOfFirst { it > relativeRIndex }
            if (indexToInsert >= 0) {
                wfRIndex.add(indexToInsert, relativeRIndex)
            } else {
                wfRIndex.add(relativeRIndex)
            }
            rIndex
        }
    }

    override fun selectHrvAnalysisRegionIndexes(absoluteIndexes: IntRange?) {
        hrvSelectionAbsoluteIndexes.update { absoluteIndexes }
    }

    override fun updateReportAnalysesFavoriteParameter(
        lead: EcgLead,
        parameterType: EcgComplexParameterType,
        favorite: Boolean,
    ) {
        // This edits a copy of the favourites map. A lead with no entry starts from an empty list.
        val favoriteParameters = reportAnalysisFavoriteParameters.value.toMutableMap()
        val parameterList =
            favoriteParameters
                .getOrPut(lead) {
                    emptyList()
                }.toMutableList()
        if (favorite) {
            parameterList.add(parameterType)
        } else {
            // Only the first matching entry is removed.
            parameterList.remove(parameterType)
        }
        favoriteParameters[lead] = parameterList
        // The change is written through the preferences object and not to the favourites flow
        // itself.
        preferencesViewModel.setEcgAnalysisReportFavoriteParameters(favoriteParameters)
    }

    override fun updateLaudistId(laudistId: Uuid?) {
        // A null id clears the author at once. Otherwise the previous author stays until the
        // asynchronous load completes.
        if (laudistId == null) {
            laudist.update { null }
        } else {
            scope.launch {
                // getOrNull turns a failed load into a null author.
                val cardio = ecgAnalysisRepository.loadLaudist(laudistId).getOrNull()
                laudist.update { cardio }
            }
        }
    }

    override fun updateEcgReportComments(comments: String) {
        ecgReportComments.update { comments }
    }

    override fun updateEcgReportConclusion(conclusion: String) {
        ecgReportConclusion.update { conclusion }
    }

    override fun insertSelectedPhraseIdToConclusion(phraseId: Uuid) {
        reportPhraseBankList.value.firstOrNull { it.id == phraseId }?.let {
            // The phrase is appended with a trailing space, so successive phrases stay separated.
            // An unknown id changes nothing.
            updateEcgReportConclusion(ecgReportConclusion.value + it.phrase + " ")
        }
    }

    override fun insertSelectedPhraseIdToComments(phraseId: Uuid) {
        reportPhraseBankList.value.firstOrNull { it.id == phraseId }?.let {
            updateEcgReportComments(ecgReportComments.value + it.phrase + " ")
        }
    }

    override fun selectEcgReportParameter(parameter: EcgReportParameter) {
        val selectedParameters = ecgReportSelectedParameters.value
        // A suggested parameter reuses the key of the entry with the same parameter type.
        // Otherwise it takes the next key: keys {0, 2} give 3, and an empty map gives 0.
        var index =
            if (parameter.isSuggested()) {
                selectedParameters.keys.firstOrNull {
                    selectedParameters[it]?.getEcgReportParameterType() == parameter.getEcgReportParameterType()
                } ?: ((selectedParameters.keys.maxOrNull() ?: -1) + 1)
            } else {
                (selectedParameters.keys.maxOrNull() ?: -1) + 1
            }
        ecgReportSelectedParameters.update { ecgReportParameters ->
            ecgReportParameters.put(index, parameter)
        }
    }

    override fun updateEcgReportSelectedParameter(
        parameterKey: Int?,
        parameter: EcgReportParameter,
    ) {
        // A null key appends the parameter using one more than the largest existing key as its key.
        val key = parameterKey ?: ((ecgReportSelectedParameters.value.keys.maxOrNull() ?: -1) + 1)
        // A non-null key overwrites whatever entry already has that key.
        ecgReportSelectedParameters.update {
            it.put(key, parameter)
        }
    }

    override fun removeEcgReportSelectedParameter(parameterKey: Int) {
        // Keys are not renumbered, so gaps remain, and later appends still use the largest
        // remaining key plus one.
        ecgReportSelectedParameters.update { it.remove(parameterKey) }
    }
}
