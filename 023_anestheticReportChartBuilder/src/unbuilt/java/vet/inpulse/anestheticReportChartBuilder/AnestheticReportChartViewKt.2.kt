/*
 * Renders a titled column of anesthesia monitor events, one row per event showing an icon, the
 * formatted event time and the description. Events whose type is null, UNKNOWN or CUSTOM are first
 * collected into a separate list, and each row looks itself up there to get a 1-based number for
 * its icon. Rows for other types get no number.
 */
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
import androidx.compose.runtime.getValue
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

@Composable
private fun AnestheticReportMonitorEventsView(
    monitorEvents: List<AnestheticReportMonitorEvent>,
    timeZone: TimeZone,
    config: AnestheticReportChartConfig,
) {
    // Events without a known type are numbered by their position in this list.
    val unknownAndCustomEvents by derivedStateOf {
        monitorEvents.filter {
            when (it) {
                is AnestheticReportMonitorEvent.V1 -> it.eventType == null || it.eventType == MonitorEventType.UNKNOWN || it.eventType == MonitorEventType.CUSTOM
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The start padding equals the icon column width plus the 4.dp row spacing, so the title
        // lines up with the time text in each row.
        Text(
            stringResource(
                Res.string.incidents
            ) + ":", modifier = Modifier.padding(start = config.dimensions.yLabelWidth + 4.dp)
        )
        monitorEvents.forEach { monitorEvent ->
            when (monitorEvent) {
                is AnestheticReportMonitorEvent.V1 -> {
                    // The lookup matches on measurementTime rather than identity. With unknown
                    // events at times t1 and t2, those rows get "1" and "2". A typed event gets -1
                    // and so null, unless it shares a time with an unknown event, in which case it
                    // takes that event's number.
                    val supportText = unknownAndCustomEvents.indexOfFirst {
                        when (it) {
                            is AnestheticReportMonitorEvent.V1 -> it.measurementTime == monitorEvent.measurementTime
                        }
                    }.let { if (it == -1) null else (it + 1).toString() }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon is given the same width as the y-axis label, keeping the rows
                        // aligned with the title's indent.
                        monitorEvent.icon(Modifier.width(config.dimensions.yLabelWidth), supportText, config)
                        Text(formatAsTime(monitorEvent.measurementTime, timeZone, true), style = config.typography.monitorEvent)
                        Text(
                            text = monitorEvent.eventDescription,
                            style = config.typography.monitorEvent,
                        )
                    }

                }
            }
        }
    }
}
