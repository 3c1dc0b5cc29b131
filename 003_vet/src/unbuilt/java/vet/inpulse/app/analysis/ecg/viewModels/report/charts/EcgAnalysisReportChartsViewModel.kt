/*
 * Defines the contract for a view model over a report's single PDF pages. The pages, the selected
 * page and the image-saving progress are StateFlows, and every command identifies a page by its
 * Int page number.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.charts

import kotlinx.coroutines.flow.StateFlow

import okio.Path

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.utils.NotificationProducer

interface EcgAnalysisReportChartsViewModel :
    NotificationProducer<EcgAnalysisViewModelNotifications> {

    val pdfSinglePages: StateFlow<List<EcgReportPageViewState>>
    val selectedPage: StateFlow<EcgReportPageViewState?>
    val savingImage: StateFlow<Boolean>

    fun selectPage(page: Int)
    fun deletePage(page: Int)
    fun tryAgainPage(page: Int)
    fun updatePageNumber(fromPage: Int, toPage: Int)
    /**
     * Receives already encoded bytes and an okio Path to write them to.
     */
    fun saveAsImage(byteArray: ByteArray, outputPath: Path)
}
