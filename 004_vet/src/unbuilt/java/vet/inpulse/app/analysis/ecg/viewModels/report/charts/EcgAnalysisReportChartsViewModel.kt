/*
 * Declares the state and actions the ECG report charts screen relies on: observable page images,
 * the selected page and a saving flag, plus page editing and image saving, with outcomes reported
 * through the notification producer.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.charts

import kotlinx.coroutines.flow.StateFlow
import okio.Path
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.app.shared.utils.NotificationProducer

interface EcgAnalysisReportChartsViewModel: NotificationProducer<EcgAnalysisViewModelNotifications> {

    val pages: StateFlow<List<EcgReportState.PageAsImage>>
    val selectedPageIndex: StateFlow<Int?>
    val savingImage: StateFlow<Boolean>

    fun selectPage(index: Int)
    fun deletePage(index: Int)
    fun tryGeneratePageAgain(index: Int)
    fun movePage(fromIndex: Int, toIndex: Int)
    fun saveAsImage(byteArray: ByteArray, outputPath: Path)
}
