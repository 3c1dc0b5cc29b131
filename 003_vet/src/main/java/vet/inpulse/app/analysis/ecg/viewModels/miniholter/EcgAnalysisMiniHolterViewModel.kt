/*
 * Declares the contract for a mini-Holter ECG analysis view model, joining a single-lead chart,
 * waveform screenshots and analysis notifications with report chart line settings and view size
 * state.
 */
package vet.inpulse.app.analysis.ecg.viewModels.miniholter

import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisChartViewModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisScreenShot
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.SizeAndDensity

interface EcgAnalysisMiniHolterViewModel : EcgAnalysisChartViewModel.SingleLead, EcgAnalysisScreenShot.Waveform, NotificationProducer<EcgAnalysisViewModelNotifications> {
	val defaultReportChartLines:Int
	val verticalGraphLines:Int
	val reportChartLinesOptions:List<Int>
	/**
	 * Nullable, so collectors must handle having no size and density yet.
	 */
	val viewInfo: StateFlow<SizeAndDensity?>

	fun updateViewInfo(viewInfo: SizeAndDensity)
}
