/*
 * Renders an anesthetic report as a vertical stack of charts built from one
 * AnestheticReportChartData. Each series is read from the V1 form inside a remembered derived
 * state keyed on chartData, so a new chartData recomputes all of them. Emptiness flags on those
 * series decide which of five sections appear: the resume chart, drug infusions, extra values,
 * legends and the monitor event list, always in that order. The time axis goes to every chart,
 * while the value range goes only to the resume chart.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.calculateMaxValue
import vet.inpulse.core.models.report.anesthetic_record.calculateMinValue

/**
 * Both timeZone and config are nullable and are passed unchanged to the child views, so an
 * explicit null replaces the system zone or the default config.
 */
@Composable
fun AnestheticReportChartView(
    modifier: Modifier,
    chartData: AnestheticReportChartData,
    timeZone: TimeZone? = TimeZone.currentSystemDefault(),
    config: AnestheticReportChartConfig? = AnestheticReportChartConfig.default()
) {
    // The time axis spans chartData.firstDataTime to lastDataTime and is computed once here, then
    // handed to each chart below.
    val xAxisData by remember(chartData) {
        derivedStateOf { calculateTimeAxis(chartData.firstDataTime, chartData.lastDataTime) }
    }
    // The range comes from one minimum and one maximum computed over the whole chartData, not per
    // series.
    val yAxisData by remember(chartData) {
        derivedStateOf { calculateValuesRange(calculateMinValue(
            chartData = chartData
        ), calculateMaxValue(
            chartData = chartData
        )) }
    }
    val monitorEvents by remember(chartData) {
        derivedStateOf {
            // This when is exhaustive with only the V1 branch, so any further subtype of
            // AnestheticReportChartData needs a branch in each of these extraction blocks.
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.monitorEvents
            }
        }
    }
    val nibpResults by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.nibpResults
            }
        }
    }
    val hrv by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.hrv
            }
        }
    }
    val spo2 by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.spo2
            }
        }
    }
    val drugInfusions by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.drugInfusions
            }
        }
    }
    val drugNames by remember(chartData) {
        derivedStateOf {
            // Map keys are already unique, so distinct only turns the key set into a list; that
            // list drives both the drug chart's visibility and the legend names.
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.drugInfusions.keys.distinct()
            }
        }
    }
    val temperatures1 by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.temperatures1
            }
        }
    }
    val temperatures2 by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.temperatures2
            }
        }
    }
    val etco2 by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.etco2
            }
        }
    }
    val respRate by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.respRate
            }
        }
    }

    // Visibility states for showing/hiding chart elements
    val showNIBP by derivedStateOf { nibpResults.isNotEmpty() }
    // hrv is nested, so flattening checks for at least one reading: for hrv = [[], []] the outer
    // list is non-empty, yet showHR is false.
    val showHR by derivedStateOf { hrv.flatten().isNotEmpty() }
    val showSPO2 by derivedStateOf { spo2.isNotEmpty() }
    // A single flag covers both temperature lists and is true if either has entries.
    val showTemperature by derivedStateOf { 
        temperatures1.isNotEmpty() || temperatures2.isNotEmpty() 
    }
    val showEtco2 by derivedStateOf { etco2.isNotEmpty() }
    val showRespRate by derivedStateOf { respRate.isNotEmpty() }
    val showDrugInfusions by derivedStateOf { drugNames.isNotEmpty() }
    val showMonitorEvents by derivedStateOf { monitorEvents.isNotEmpty() }

    // At least one of these
    val showResumeChart by derivedStateOf { 
        showHR || showNIBP || 
        showMonitorEvents || showSPO2 
    }
    // True when at least one of temperature, EtCO2 or respiratory rate has data.
    val showExtraValues by derivedStateOf { 
        showTemperature || showEtco2 || showRespRate 
    }
    // Legends leave out monitor events: if only events were recorded, the resume chart and event
    // list appear, but no legend.
    val showLegends by derivedStateOf {
        showNIBP || showHR || showSPO2 ||
        showTemperature || showEtco2 || 
        showRespRate || showDrugInfusions
    }

    Column(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start

    ) {
        // spacedBy puts gaps only between emitted children, so a hidden section leaves no extra
        // space.
        if (showResumeChart)
            AnestheticReportResumeChartView(
                xAxisData = xAxisData,
                yAxisData = yAxisData,
                monitorEvents = monitorEvents,
                hrv = hrv,
                nibpResults = nibpResults,
                spo2 = spo2,
                timeZone = timeZone,
                config = config
            )
        if (showDrugInfusions)
            AnestheticReportDrugInfusionsChartView(
                xAxisData = xAxisData,
                drugInfusions = drugInfusions,
                config = config
            )
        if (showExtraValues)
            AnestheticReportExtraValuesChartView(
                xAxisData = xAxisData,
                temperatures1 = temperatures1,
                temperatures2 = temperatures2,
                etco2 = etco2,
                respRate = respRate,
                config = config
            )
        if (showLegends)
            AnestheticReportLegendsView(
                showNibp = showNIBP,
                showHr = showHR,
                showSpo2 = showSPO2,
                showTemperature = showTemperature,
                showEtco2 = showEtco2,
                showRespRate = showRespRate,
                showDrugInfusions = showDrugInfusions,
                drugInfusionNames = drugNames,
                config = config
            )
        // The event list gets the time zone but no axis data, so its layout does not follow the
        // charts' time axis.
        if (showMonitorEvents)
            AnestheticReportMonitorEventsView(
                monitorEvents = monitorEvents,
                timeZone = timeZone,
                config = config
            )
    }
}
