/*
 * Voyager screen-model contract that builds anesthetic-record chart previews and exposes them
 * through chartPreviewState.
 */
package vet.inpulse.app.shared.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.core.models.model.FullAnestheticRecord

interface AnestheticReportChartViewModel : ScreenModel {
    val chartPreviewState: StateFlow<ChartPreviewState>

    fun generateChartPreview(recordId: Uuid)

    /**
     * Overload accepting a FullAnestheticRecord instead of a record id.
     */
    fun generateChartPreview(fullRecord: FullAnestheticRecord)

    /**
     * The period defaults to five seconds.
     */
    fun generateLiveChartPreview(recordId: Uuid, period: Duration = 5.seconds)

    fun stopLiveChartPreview()
}
