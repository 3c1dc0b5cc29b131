/*
 * Draws a monitor event marker for the anesthetic report chart: an icon above a thin vertical
 * line. The indicator view numbers the event by finding its measurement time among the unknown and
 * custom events. It passes that number to the icon extension, which picks an icon by event type
 * and shows the number only for unknown, custom or untyped events. All colours, sizes, icons and
 * text styles come from the one config object.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent

@Composable
private fun MonitorEventChartIndicatorView(
    modifier: Modifier,
    monitorEvent: AnestheticReportMonitorEvent,
    unknownAndCustomEvents: List<AnestheticReportMonitorEvent>,
    config: AnestheticReportChartConfig,
) {

    val lineColor = config.colors.monitorEventLineIndicator
    val lineWidth = config.dimensions.monitorEventLindeIndicatorWidth

    // The when has a branch only for V1, so a new AnestheticReportMonitorEvent variant makes this
    // fail to compile until it is handled here.
    val time = when (monitorEvent) {
        is AnestheticReportMonitorEvent.V1 -> monitorEvent.measurementTime
    }
    // 1-based position of this event among the unknown and custom events, shown next to its icon
    val supportText = with(unknownAndCustomEvents.indexOfFirst {
        // Matching is by measurement time alone. If two listed events share a time, both get the
        // first one's number, and an event missing from the list yields -1.
        when (it) {
            is AnestheticReportMonitorEvent.V1 -> it.measurementTime
        } == time
    }) {
        // Example: index 0 gives "1" and index 2 gives "3". The value -1 gives null, so no label
        // is drawn.
        if (this == -1) { null } else { "${this+1}" }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        monitorEvent.icon(
            supportText = supportText,
            config = config
        )
        // weight(1f) makes the line fill whatever height the column has left below the icon.
        Box(
            modifier = Modifier
                .width(lineWidth)
                .weight(1f)
                .background(lineColor)
        )
    }

}

@Composable
private fun AnestheticReportMonitorEvent.icon(
    modifier: Modifier = Modifier,
    supportText: String?,
    config: AnestheticReportChartConfig
) {

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Bottom
    ) {

        // Binding the receiver to a val lets the V1 branch smart-cast it and read eventType.
        when (val monitorEvent = this@icon) {
            is AnestheticReportMonitorEvent.V1 -> {
                when(monitorEvent.eventType) {
                    MonitorEventType.SURGERY_START -> {
                        config.icons.monitorEventSurgeryStart(
                            config.dimensions.monitorEventIconSize,
                            config.colors.monitorEventIcon
                        )
                    }
                    MonitorEventType.SURGERY_END -> {
                        config.icons.monitorEventSurgeryEnd(
                            config.dimensions.monitorEventIconSize,
                            config.colors.monitorEventIcon
                        )
                    }
                    MonitorEventType.DEATH -> {
                        config.icons.monitorEventDeath(
                            config.dimensions.monitorEventIconSize,
                            config.colors.monitorEventIcon
                        )
                    }
                    // A null eventType falls into the same branch as UNKNOWN and CUSTOM, so it
                    // gets the generic icon and may get a number.
                    MonitorEventType.UNKNOWN,
                    MonitorEventType.CUSTOM,
                    null
                    -> {
                        config.icons.monitorEventCustomAndUnknown(
                            config.dimensions.monitorEventIconSize,
                            config.colors.monitorEventIcon
                        )

                        // The label sits to the right of the icon. The Row aligns both to the end
                        // and to the bottom.
                        supportText?.let {
                            Text(
                                text = it,
                                color = config.colors.monitorEventIcon,
                                style = config.typography.monitorEventIndicator
                            )
                        }
                    }
                }
            }
        }
    }

}
