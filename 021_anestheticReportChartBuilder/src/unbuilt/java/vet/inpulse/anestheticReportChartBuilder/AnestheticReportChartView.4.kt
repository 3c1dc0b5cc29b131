/*
 * Renders the report's incident list as a column: a heading, then one row per monitor event in
 * input order with its icon, 24-hour time and description. Events whose type is null, UNKNOWN or
 * CUSTOM are first gathered into a separate list, and each such event's position there, counted
 * from 1, is passed to its icon as a number. Known event types get no number.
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
import androidx.compose.runtime.remember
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

// Lists the monitor events with their icons and times.
@Composable
private fun AnestheticReportMonitorEventsView(
  monitorEvents: List<AnestheticReportMonitorEvent>,
  timeZone: TimeZone,
  config: AnestheticReportChartConfig,
) {
  // Events without a known type get a numbered icon, in the order they appear here.
  val unknownAndCustomEvents by derivedStateOf(
    remember(monitorEvents) {
      {
        // Keeps input order, so numbering follows the original list: for [known, CUSTOM, null] the
        // filtered list is [CUSTOM, null], numbered 1 and 2.
        monitorEvents.filter { monitorEvent ->
          when (monitorEvent) {
            is AnestheticReportMonitorEvent.V1 -> monitorEvent.eventType == null || monitorEvent.eventType == MonitorEventType.UNKNOWN || monitorEvent.eventType == MonitorEventType.CUSTOM
          }
        }
      }
    }
  )
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    // The start padding equals the icon width plus the row's 4.dp spacing, so the heading lines up
    // with the time column below.
    Text(
      text = stringResource(Res.string.incidents) + ":",
      modifier = Modifier.padding(start = config.dimensions.yLabelWidth + 4.dp)
    )
    // Every event gets a row, including known types, which simply get no number.
    monitorEvents.forEach { monitorEvent ->
      when (monitorEvent) {
        is AnestheticReportMonitorEvent.V1 -> run {
          // Matching is by measurementTime, so an unknown event that shares a time with an earlier
          // one gets the earlier one's number. A known event yields -1, which becomes null.
          val supportText: String? = unknownAndCustomEvents
            .indexOfFirst { event ->
              when (event) {
                is AnestheticReportMonitorEvent.V1 -> event.measurementTime == monitorEvent.measurementTime
              }
            }
            .takeIf { it != -1 }
            ?.plus(1)
            ?.toString()
          Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
          ) {
            // The icon width is fixed to yLabelWidth so the times in all rows line up.
            monitorEvent.icon(
              modifier = Modifier
                .width(config.dimensions.yLabelWidth),
              supportText = supportText,
              config = config,
            )
            // Shown in the given timeZone, always in 24-hour form.
            Text(
              text = formatAsTime(
                instant = monitorEvent.measurementTime,
                timeZone = timeZone,
                twentyFourHour = true,
              ),
              style = config.typography.monitorEvent,
            )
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
