/*
 * Declares the contract of the report conclusion module. It exposes the editable comment and
 * conclusion texts, the chosen report parameters, per-analysis parameter tables, the phrase bank
 * and the cardiologist as StateFlows, and the methods below edit them. It also extends
 * EcgAnalysisChangeModuleRequester and NotificationProducer, using the same notification type as
 * the other modules.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisChangeModuleRequester
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.phraseBank.PhraseBankItem

interface EcgAnalysisReportConclusionViewModel : EcgAnalysisChangeModuleRequester,
	NotificationProducer<EcgAnalysisViewModelNotifications> {

	val comments: StateFlow<String>
	val conclusion: StateFlow<String>
	val selectedReportParameters: StateFlow<List<EcgReportParameter>>
	val suggestedReportParametersToAnimate: StateFlow<List<EcgReportParameterType>>
	val analysesNumbers: StateFlow<List<Int>>
	/**
	 * These are two independent selections of an analysis number, one for the parameter list and
	 * one for the parameters table. Both are nullable, but their update methods take a plain Int,
	 * so neither can be set back to null through these methods.
	 */
	val selectedAnalysis: StateFlow<Int?>
	val selectedAnalysisParameters: StateFlow<List<EcgReportParameter>>
	val analysesParametersTableSelectedAnalysis: StateFlow<Int?>
	/**
	 * The two tables share EcgReportParameterTableData but differ in parameter subtype: Value rows
	 * for analyses and Favorite rows for favorites. Only the Favorite type is accepted by
	 * updateSelectAnalysesFavoriteParameter, together with a lead.
	 */
	val analysesParametersTableData: StateFlow<List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Value>>>
	val favoriteParametersTableData: StateFlow<List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Favorite>>>
	val phraseBankList: StateFlow<List<PhraseBankItem.V2>>
	val cardiologistId: StateFlow<Uuid?>
	val cardiologistName: StateFlow<String>
	val analysisSource: EcgAnalysisSource

	fun updateSelectedAnalysis(analysis: Int)
	fun selectParameter(parameter: EcgReportParameter)
	fun deselectParameter(parameter: EcgReportParameter)
	fun selectAllSuggestedParameters()
	fun addAllOtherParameters()
	fun updateLaudistId(laudistId: Uuid?)
	fun updateComments(comments: String)
	fun updateConclusion(conclusion: String)
	/**
	 * Phrases are passed by Uuid rather than by text, with one method for each of the two text
	 * fields.
	 */
	fun insertSelectedPhraseIdToConclusion(phraseId: Uuid)
	fun insertSelectedPhraseIdToComments(phraseId: Uuid)
	/**
	 * updateSelectedParameter accepts a null key while removeSelectedParameter requires one, so a
	 * null key is a case only updates have to handle.
	 */
	fun updateSelectedParameter(parameterKey: Int?, parameter: EcgReportParameter)
	fun removeSelectedParameter(parameterKey: Int)
	fun updateAnalysesParametersTableSelectedAnalysis(selectedAnalysis: Int)
	fun updateSelectAnalysesFavoriteParameter(lead: EcgLead, parameter: EcgReportParameterTableData.Parameter.Favorite)
}
