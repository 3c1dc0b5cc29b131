package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.ranges.IntRange
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.shared.analysis.ecg.data.ecgReportParameterType
import vet.inpulse.app.shared.analysis.ecg.data.isSuggested
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter

class EcgAnalysisServiceImpl(
    val ecgAnalysisRepository: EcgAnalysisRepository,
    private val scope: CoroutineScope
) : EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification>,
    KoinComponent {

    internal val _unsortedRIndexes = MutableStateFlow<List<List<Int>>>(emptyList())

    // Inserts the R index before the first larger one of the waveform, or appends it.
    private fun insertRIndex(waveformIndex: Int, relativeIndex: Int) {
        // Each inner list is copied before the insert, so the list held by the previous state
        // value is never mutated. An out-of-range waveformIndex throws here.
        _unsortedRIndexes.update { prev ->
            val toUpdate = prev.map { it.toMutableList() }
            val list = toUpdate[waveformIndex]
            // An equal value goes after the existing equal ones, so a list sorted ascending stays
            // sorted. For example, inserting 5 into [2, 5, 9] gives [2, 5, 5, 9].
            val index = list.indexOfFirst { it > relativeIndex }

            if (index >= 0) {
                list.add(index, relativeIndex)
            } else {
                list.add(relativeIndex)
            }

            toUpdate
        }
    }

    override fun selectHrvAnalysisRegionIndexes(absoluteIndexes: IntRange?) {
        hrvSelectionAbsoluteIndexes.update {
            absoluteIndexes
        }
    }

    override fun updateReportAnalysesFavoriteParameter(
        lead: EcgLead,
        parameterType: EcgComplexParameterType,
        favorite: Boolean
    ) {
        val favoriteParameters = reportAnalysisFavoriteParameters.value.toMutableMap()
        // Adding a parameter that is already present stores it twice, and remove drops only the
        // first copy.
        val list = favoriteParameters.getOrPut(lead) { emptyList() }.toMutableList()
        if (favorite) {
            list.add(parameterType)
        } else {
            list.remove(parameterType)
        }
        favoriteParameters[lead] = list
        preferencesViewModel.setEcgAnalysisReportFavoriteParameters(favoriteParameters)
    }

    override fun updateLaudistId(laudistId: Uuid?) {
        if (laudistId == null) {
            laudist.update { null }
            return
        }

        // A failed load clears the laudist, the same as passing null.
        scope.launch {
            val cardio = ecgAnalysisRepository.loadLaudist(laudistId).getOrNull()
            laudist.update { cardio }
        }
    }

    override fun updateEcgReportComments(comments: String) {
        ecgReportComments.update { comments }
    }

    override fun updateEcgReportConclusion(conclusion: String) {
        ecgReportConclusion.update { conclusion }
    }

    /**
     * An unknown id leaves the conclusion unchanged. A phrase is appended with a trailing space to
     * separate it from the next one.
     */
    override fun insertSelectedPhraseIdToConclusion(phraseId: Uuid) {
        (reportPhraseBankList.value
            .firstOrNull { it.id == phraseId })
            ?.let { selectedPhrase -> ecgReportConclusion.value + selectedPhrase.phrase + " " }
            ?.let { updatedConclusion -> updateEcgReportConclusion(updatedConclusion) }
    }

    override fun insertSelectedPhraseIdToComments(phraseId: Uuid) {
        (reportPhraseBankList.value
            .firstOrNull { it.id == phraseId })
            ?.let { selectedPhrase -> ecgReportComments.value + selectedPhrase.phrase + " " }
            ?.let { updatedComments -> updateEcgReportComments(updatedComments) }
    }

    override fun selectEcgReportParameter(parameter: EcgReportParameter) {
        ecgReportSelectedParameters.update { currentParameters ->
            val nextAvailableKey = (currentParameters.keys.maxOrNull() ?: -1) + 1

            val key  = if (parameter.isSuggested()) {
                // A suggested parameter takes over the key of an entry of the same report type,
                // replacing it instead of adding a second one.
                val suggestedKey = currentParameters.entries.firstOrNull { (_, v) ->
                    v.ecgReportParameterType == parameter.ecgReportParameterType
                }?.key
                suggestedKey ?: nextAvailableKey
            } else {
                nextAvailableKey
            }

            currentParameters.put(key, parameter)
        }
    }

    override fun updateEcgReportSelectedParameter(parameterKey: Int?, parameter: EcgReportParameter) {
        // A null key falls back to the entry count, not max + 1; keys {0, 2} give 2.
        val key = parameterKey ?: ecgReportSelectedParameters.value.keys.size

        ecgReportSelectedParameters.update { currentParameters ->
            currentParameters.put(key, parameter)
        }
    }

    override fun removeEcgReportSelectedParameter(parameterKey: Int) {
        ecgReportSelectedParameters.update { currentParameters ->
            currentParameters.remove(parameterKey)
        }
    }

}
