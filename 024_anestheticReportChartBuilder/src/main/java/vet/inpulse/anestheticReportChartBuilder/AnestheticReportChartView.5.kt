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
 * Draws one event marker: its icon at the top and a vertical line of the configured width below
 * it.
 */
@Composable
private fun MonitorEventChartIndicatorView(
    modifier: Modifier,
    monitorEvent: AnestheticReportMonitorEvent,
    unknownAndCustomEvents: List<AnestheticReportMonitorEvent>,
    config: AnestheticReportChartConfig
) {
    val lineColor = config.colors.monitorEventLineIndicator
    val lineWidth = config.dimensions.monitorEventLindeIndicatorWidth

    // Exhaustive over the sealed versions, so adding a version fails compilation here until its
    // time is read.
    val measurementTime = when (monitorEvent) {
        is AnestheticReportMonitorEvent.V1 -> monitorEvent.measurementTime
    }

    // Matches by measurementTime, so the first event in the list with the same time decides the
    // number; -1 when none matches.
    val unknownOrCustomCount =
        unknownAndCustomEvents.indexOfFirst {
            when (it) {
                is AnestheticReportMonitorEvent.V1 -> it.measurementTime == measurementTime
            }
        }

    // One-based position among the unknown and custom events, shown next to their icon
    val supportText = if (unknownOrCustomCount == -1) {
        null
    } else {
        (unknownOrCustomCount + 1).toString()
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
        Box(
            modifier = Modifier
                .width(lineWidth)
                .weight(1f, fill = false)
                .background(lineColor)
        )
    }
}

@Composable
private fun AnestheticReportMonitorEvent.icon(
    modifier: Modifier = Modifier,
    supportText: String?,
    config: AnestheticReportChartConfig,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Bottom
    ) {
        // Aliases the receiver so the when can smart-cast it to V1 and read eventType.
        when (val monitorEvent = this@icon) {
            is AnestheticReportMonitorEvent.V1 -> when (monitorEvent.eventType) {
                MonitorEventType.SURGERY_START -> config.icons.monitorEventSurgeryStart(
                    config.dimensions.monitorEventIconSize,
                    config.colors.monitorEventIcon
                )

                MonitorEventType.SURGERY_END -> config.icons.monitorEventSurgeryEnd(
                    config.dimensions.monitorEventIconSize,
                    config.colors.monitorEventIcon
                )

                MonitorEventType.DEATH -> config.icons.monitorEventDeath(
                    config.dimensions.monitorEventIconSize,
                    config.colors.monitorEventIcon
                )

                // A null event type is grouped with CUSTOM and UNKNOWN so every event still gets
                // an icon.
                MonitorEventType.CUSTOM,
                MonitorEventType.UNKNOWN,
                null -> {
                    config.icons.monitorEventCustomAndUnknown(
                        config.dimensions.monitorEventIconSize,
                        config.colors.monitorEventIcon
                    )

                    // Only custom, unknown and untyped events can carry a number, and it is drawn
                    // after the icon because the row is end-aligned.
                    if (supportText != null) {
                        Text(
                            text = supportText,
                            color = config.colors.monitorEventIcon,
                            style = config.typography.monitorEventIndicator
                        )
                    }
                }
            }
        }
    }
}
