/*
 * Tracks the state of getting ECG analysis record data for export; only Loaded holds the data.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordData

sealed interface EcgDataForExportState {
    data object Idle : EcgDataForExportState

    data object Loading : EcgDataForExportState

    data class Loaded(val data: EcgAnalysisRecordData) : EcgDataForExportState

    /**
     * Holds no cause, so failures cannot be told apart.
     */
    data object Error : EcgDataForExportState
}
