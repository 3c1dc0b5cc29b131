package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.runtime.State
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent

// Reads the unknown and custom monitor events from their state holder.
private fun unknownAndCustomEvents(
    state: State<List<AnestheticReportMonitorEvent>>
): List<AnestheticReportMonitorEvent> = state.value
