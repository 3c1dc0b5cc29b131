/*
 * Translates each notification from the analysis service into the view model's own notification
 * type and passes it on through emitNotification, so consumers only receive
 * EcgAnalysisViewModelNotifications. ServiceNotificationsCollection attaches this collector to the
 * service's notification flow.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification

internal class HandlerNotificationsCollector(private val viewModel: EcgAnalysisViewModelImpl) : FlowCollector<EcgAnalysisHandlerNotification> {
	override suspend fun emit(value: EcgAnalysisHandlerNotification) {
		// Each branch maps to the view model notification of the same name, except
		// GeneratedReportPdf, which is forwarded as GeneratedPdf.
		when (value) {
			EcgAnalysisHandlerNotification.FailedToLoadEcgRecord -> viewModel.emitNotification(
				EcgAnalysisViewModelNotifications.FailedToLoadEcgRecord
			)
			
			EcgAnalysisHandlerNotification.FailedToLoadEcgReport -> viewModel.emitNotification(
				EcgAnalysisViewModelNotifications.FailedToLoadEcgReport
			)
			
			EcgAnalysisHandlerNotification.FailedToLoadEcgWaveformsData -> viewModel.emitNotification(
				EcgAnalysisViewModelNotifications.FailedToLoadEcgWaveformsData
			)
			
			EcgAnalysisHandlerNotification.AnalysisIsNotReady -> viewModel.emitNotification(
				EcgAnalysisViewModelNotifications.AnalysisIsNotReady
			)
			
			EcgAnalysisHandlerNotification.GeneratedReportPdf -> viewModel.emitNotification(
				EcgAnalysisViewModelNotifications.GeneratedPdf
			)
			
			EcgAnalysisHandlerNotification.FailedToGeneratePdf -> viewModel.emitNotification(
				EcgAnalysisViewModelNotifications.FailedToGeneratePdf
			)
		}
	}
}
