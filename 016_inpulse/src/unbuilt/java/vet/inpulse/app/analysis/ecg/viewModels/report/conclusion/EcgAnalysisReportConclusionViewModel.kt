/*
 * Declares the contract for editing an ECG report's conclusion: comments and conclusion text,
 * chosen report parameters, per-analysis parameter tables, a phrase bank and an assigned
 * cardiologist. State is exposed as read-only StateFlows, and changes are requested through the
 * update, select, insert and remove functions. It also inherits module-change requests and
 * notification output.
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

internal interface EcgAnalysisReportConclusionViewModel :
    EcgAnalysisChangeModuleRequester,
    NotificationProducer<EcgAnalysisViewModelNotifications> {

    val comments: StateFlow<String>
    val conclusion: StateFlow<String>

    val selectedReportParameters: StateFlow<List<EcgReportParameter>>
    /**
     * This holds parameter types only, while selectedReportParameters holds full parameters.
     */
    val suggestedReportParametersToAnimate: StateFlow<List<EcgReportParameterType>>

    val analysesNumbers: StateFlow<List<Int>>
    val selectedAnalysis: StateFlow<Int>
    val selectedAnalysisParameters: StateFlow<List<EcgReportParameter>>

    /**
     * This is a separate flow from selectedAnalysis, and each has its own update function.
     */
    val analysesParametersTableSelectedAnalysis: StateFlow<Int>
    val analysesParametersTableData: StateFlow<List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Value>>>

    val favoriteParametersTableData: StateFlow<List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Favorite>>>

    val phraseBankList: StateFlow<List<PhraseBankItem>>

    val cardiologistId: StateFlow<Uuid?>
    val cardiologistName: StateFlow<String?>

    /**
     * A plain val, not a flow, so it gives no change signal.
     */
    val analysisSource: EcgAnalysisSource

    fun updateSelectedAnalysis(analysis: Int)

    fun selectParameter(parameter: EcgReportParameter)
    fun selectAllSuggestedParameters()
    fun addAllOtherParameters()

    /**
     * Takes a nullable Uuid, the same type as cardiologistId.
     */
    fun updateLaudistId(laudistId: Uuid?)

    fun updateComments(comments: String)
    fun updateConclusion(conclusion: String)

    /**
     * Both insert functions identify the phrase by Uuid and differ only in the target text.
     */
    fun insertSelectedPhraseIdToConclusion(phraseId: Uuid)
    fun insertSelectedPhraseIdToComments(phraseId: Uuid)

    /**
     * The key is nullable here but required by removeSelectedParameter.
     */
    fun updateSelectedParameter(
        parameterKey: Int?,
        parameter: EcgReportParameter
    )

    fun removeSelectedParameter(parameterKey: Int)

    fun updateAnalysesParametersTableSelectedAnalysis(
        selectedAnalysis: Int
    )

    /**
     * This is keyed by lead plus a Favorite parameter, the element type of
     * favoriteParametersTableData.
     */
    fun updateSelectAnalysesFavoriteParameter(
        lead: EcgLead,
        parameter: EcgReportParameterTableData.Parameter.Favorite
    )
}
