/*
 * Draws a vertical marker for one monitor event on the anesthetic report chart: an icon chosen by
 * event type sits above a thin coloured line that fills the rest of the column's height.
 * MonitorEventChartIndicatorView finds the event's position among the custom and unknown events by
 * matching measurement time. It passes that one-based number to the private icon renderer, which
 * shows it beside the generic icon only. All sizes, colours, icons and text styles come from the
 * supplied config.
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

/**
 * Bottom-aligned, end-arranged row, so an optional number label sits after the icon on its bottom
 * edge.
 */
@Composable
private fun AnestheticReportMonitorEvent.icon(
    modifier: Modifier = Modifier,
    supportText: String?,
    config: AnestheticReportChartConfig,
) {
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.End,
        modifier = modifier
    ) {
        // Only the V1 variant is handled; its eventType selects which config icon is drawn.
        when (val monitorEvent = this@icon) {
            is AnestheticReportMonitorEvent.V1 -> {
                when (monitorEvent.eventType) {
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

                    // A null eventType falls into the same branch as UNKNOWN and CUSTOM, so these
                    // events get the generic icon and may carry a number.
                    MonitorEventType.UNKNOWN, MonitorEventType.CUSTOM, null -> {
                        config.icons.monitorEventCustomAndUnknown(
                            config.dimensions.monitorEventIconSize,
                            config.colors.monitorEventIcon
                        )
                        // Numbered label so custom/unknown events can be matched to their list entry
                        if (supportText != null) {
                            Text(
                                text = supportText,
                                style = config.typography.monitorEventIndicator,
                                color = config.colors.monitorEventIcon,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun MonitorEventChartIndicatorView(
    modifier: Modifier,
    monitorEvent: AnestheticReportMonitorEvent,
    unknownAndCustomEvents: List<AnestheticReportMonitorEvent>,
    config: AnestheticReportChartConfig,
) {

    val lineColor = config.colors.monitorEventLineIndicator
    val lineWidth = config.dimensions.monitorEventLindeIndicatorWidth
    val measurmentTime = when (monitorEvent) {
        is AnestheticReportMonitorEvent.V1 -> monitorEvent.measurementTime
    }

    // Matching is by measurementTime, not identity, and the first equal time wins, so events
    // sharing a time share a number; for example, a match at the third list entry gives index 2
    // and the label "3".
    val index = unknownAndCustomEvents
        .indexOfFirst {
            when (it) {
                is AnestheticReportMonitorEvent.V1 -> it.measurementTime
            } == measurmentTime
        }
    // -1 means no list entry has this time, so no label is drawn.
    val supportText = if (index == -1) null else "${index + 1}"

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier,
    ) {
        monitorEvent.icon(
            supportText = supportText,
            config = config,
        )

        // weight(1f) gives the line whatever Column height remains below the icon.
        Box(
            modifier = Modifier
                .width(lineWidth)
                .weight(1f)
                .background(lineColor)
        )
    }
}
