/*
 * Stores a report's PDF state under its id in the view model's shared flow.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.update

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState

internal fun EcgRecordProfileViewModel.publishReportPdfState(
    reportId: Uuid,
    state: EcgReportPdfState,
) {
    // update reapplies the change if another write lands first, so concurrent publishes are not
    // lost.
    _reportsPdfStates.update { it + (reportId to state) }
}
