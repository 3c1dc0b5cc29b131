package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.anestheticReportChartBuilder.generated.resources.Res
import vet.inpulse.anestheticReportChartBuilder.generated.resources.incidents
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.shared.utils.formatAsTime

/**
 * An empty event list still shows the heading.
 */
@Composable
private fun AnestheticReportMonitorEventsView(
    monitorEvents: List<AnestheticReportMonitorEvent>,
    timeZone: TimeZone,
    config: AnestheticReportChartConfig
){
    // Events without a known type are numbered; the number is shown on their icon
    val unknownAndCustomEvents = derivedStateOf {
        monitorEvents.filter {
            // The when has no else branch, so each new AnestheticReportMonitorEvent subtype must
            // be handled here and in the loop below.
            when(it){
                is AnestheticReportMonitorEvent.V1 -> {
                    // A null type is numbered the same as UNKNOWN and CUSTOM.
                    it.eventType == null || it.eventType == MonitorEventType.UNKNOWN || it.eventType == MonitorEventType.CUSTOM
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ){
        Text(
            text = stringResource(Res.string.incidents) + ":",
            modifier = Modifier
                .padding(start = config.dimensions.yLabelWidth + 4.dp)
        )
        monitorEvents.forEach {
            when(it){
                is AnestheticReportMonitorEvent.V1 -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ){
                        // Matched by measurementTime, not identity: an unnumbered event sharing
                        // its time with a numbered one gets that one's number, and two numbered
                        // events at the same time both show the lower number.
                        val incidentNumber = unknownAndCustomEvents.value.indexOfFirst { v1Event ->
                            when(v1Event){
                                is AnestheticReportMonitorEvent.V1 -> v1Event.measurementTime == it.measurementTime
                            }
                        }
                        // indexOfFirst gives -1 for events with a known type, so they get no
                        // support text; numbered events are counted from 1 in list order, e.g. the
                        // third unknown or custom event shows "3".
                        it.icon(modifier = Modifier.width(config.dimensions.yLabelWidth), supportText = if (incidentNumber == -1) null else (incidentNumber + 1).toString(), config = config)
                        Text(
                            text = formatAsTime(it.measurementTime, timeZone, true),
                            style = config.typography.monitorEvent
                        )
                        Text(
                            text = it.eventDescription,
                            style = config.typography.monitorEvent
                        )
                    }
                }
            }
        }
    }
}
