/*
 * Exposes report pages as an observable list with a nullable selected index. Page actions address
 * entries by position. Image export takes raw bytes and an okio Path, with a savingImage flag
 * alongside.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.charts

import kotlinx.coroutines.flow.StateFlow

import okio.Path

import kotlin.uuid.Uuid

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPageImageState
import vet.inpulse.app.shared.utils.NotificationProducer

interface EcgAnalysisReportChartsViewModel :
    NotificationProducer<EcgAnalysisViewModelNotifications> {

    val imagePageStates: StateFlow<List<EcgReportPageImageState>>
    val selectedPageIndex: StateFlow<Int?>

    val savingImage: StateFlow<Boolean>

    fun selectPage(index: Int)
    fun deletePage(index: Int)
    fun tryGeneratePageAgain(index: Int)
    fun movePage(
        fromIndex: Int,
        toIndex: Int,
    )

    fun saveAsImage(
        byteArray: ByteArray,
        outputPath: Path,
    )

    /**
     * A plain Set rather than a flow, so no change signal.
     */
    val pdfPagesOrder: Set<Uuid>
}
