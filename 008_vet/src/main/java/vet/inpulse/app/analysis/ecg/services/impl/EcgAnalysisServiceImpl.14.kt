package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.miroza.core.util.EcgLeadCalculation
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class EcgAnalysisServiceImpl : EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification>, KoinComponent {

    private fun getEcgReportPdfStateFromEcgReportPages(
        pages: List<EcgReportPagePdfState>
    ): EcgReportPdfState {

        // Checked before the general failure test so that pages whose model could not be built
        // report missing lead data rather than a generic page failure. An empty list passes both
        // tests and yields Generated.
        if (pages.any { it.status is EcgReportPdfStatus.Error.CreateModelFailed }) {
            return EcgReportPdfState.Error.NoEcgLeadData
        }

        if (pages.any { it.status !is EcgReportPdfStatus.Generated }) {
            return EcgReportPdfState.Error.FailedToGeneratePages
        }


        return EcgReportPdfState.Generated
    }

    // Polls every 100 ms until there are pages and each one is either generated or failed.
    private suspend fun StateFlow<PersistentList<EcgReportPagePdfState>>.waitAllPagesFinish(): List<EcgReportPagePdfState> {
        var finished = false
        while (!finished) {
            // An empty list counts as unfinished, so this keeps waiting until pages appear. The
            // delay runs even on the final pass.
            finished = value.isNotEmpty() && value.all {
                it.status is EcgReportPdfStatus.Generated ||
                        it.status is EcgReportPdfStatus.Error
            }
            delay(100.toDuration(DurationUnit.MILLISECONDS))
        }
        // Read again after the last delay, so this may be newer than the list that was checked.
        return value
    }

    private val notificationProducer = NotificationProducer<EcgAnalysisHandlerNotification>()

    override fun emitNotification(notification: EcgAnalysisHandlerNotification) =
        notificationProducer.emitNotification(notification)

    override fun getNotifications(): Flow<EcgAnalysisHandlerNotification> =
        notificationProducer.getNotifications()

    private fun EcgReportPagePdfState.isSamePage(page: EcgReportPagePdfState): Boolean {
        // Pages match by viewPage id alone, so different states of one page match.
        return page.viewPage.id == this.viewPage.id
    }

    private data class CorrectedDerivations(
        val d1: FloatArray,
        val d2: FloatArray
    )

    private fun negate(source: FloatArray, destination: FloatArray) {
        /**
         * Walks the destination's length, so source must be at least as long.
         */
        for (i in destination.indices) {
            destination[i] = -source[i]
        }
    }

    private fun bipolarD3(d1Value: Float, d2Value: Float): Float =
        EcgLeadCalculation.calculaBipolarD3(d1Value, d2Value)


}
