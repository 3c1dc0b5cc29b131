/*
 * Turns one AnestheticReportChartData into a vertical stack of optional chart sections. Axis
 * ranges and each signal series are pulled out in remember blocks keyed on chartData, so they are
 * rebuilt only when a different data object is passed in. Emptiness flags for each signal then
 * decide which sections appear: resume chart, drug infusions, extra values, legends and monitor
 * events, always in that top-to-bottom order. The three charts receive the same time axis, and the
 * config is passed to every section.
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
 * The timeZone defaults to the device's current zone and is passed only to the resume chart and
 * the events list, the two sections that show times.
 */
@Composable
fun AnestheticReportChartView(
    modifier: Modifier,
    chartData: AnestheticReportChartData,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
    config: AnestheticReportChartConfig = AnestheticReportChartConfig.default()
) {
    // The time axis spans the first to the last data time and is shared by all three charts, so
    // every chart uses the same time range.
    val xAxisData by remember(chartData) {
        derivedStateOf {
            calculateTimeAxis(
                chartData.firstDataTime,
                chartData.lastDataTime
            )
        }
    }

    // One value range is taken from the lowest and highest values across the data. Only the resume
    // chart gets this y-axis; the other charts take just the x-axis.
    val yAxisData by remember(chartData) {
        derivedStateOf {
            val min = chartData.calculateMinValue()
            val max = chartData.calculateMaxValue()
            calculateValuesRange(min, max)
        }
    }

    val monitorEvents by remember(
        chartData,
    ) {
        derivedStateOf {
            // This when is used as a value with only a V1 branch, so it compiles only while V1 is
            // the sole variant. A new variant needs a branch here and in each block below.
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.monitorEvents
            }
        }
    }

    val nibpResults by remember(
        chartData,
    ) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.nibpResults
            }
        }
    }

    val hrv by remember(
        chartData,
    ) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.hrv
            }
        }
    }

    val spo2 by remember(
        chartData,
    ) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.spo2
            }
        }
    }

    val drugInfusions by remember(
        chartData,
    ) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.drugInfusions
            }
        }
    }

    val drugNames by remember(
        chartData,
    ) {
        derivedStateOf {
            // These names go only to the legend. Because showDrugInfusions checks this list, the
            // drug chart and the drug legend appear only when at least one key exists.
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.drugInfusions.keys.distinct()
            }
        }
    }

    val temperatures1 by remember(
        chartData,
    ) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.temperatures1
            }
        }
    }

    val temperatures2 by remember(
        chartData,
    ) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.temperatures2
            }
        }
    }

    val etco2 by remember(
        chartData,
    ) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.etco2
            }
        }
    }

    val respRate by remember(
        chartData,
    ) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.respRate
            }
        }
    }


    // Derived states for if a value has data
    val showNIBP by derivedStateOf { nibpResults.isNotEmpty() }
    // The heart-rate data is nested, so it is flattened first. A series made only of empty inner
    // lists, such as listOf(emptyList()), flattens to nothing and hides HR.
    val showHR by derivedStateOf { hrv.flatten().isNotEmpty() }
    val showSPO2 by derivedStateOf { spo2.isNotEmpty() }
    // Temperature counts as present when either of the two temperature series has points.
    val showTemperature by derivedStateOf { temperatures1.isNotEmpty() || temperatures2.isNotEmpty() }
    val showEtco2 by derivedStateOf { etco2.isNotEmpty() }
    val showRespRate by derivedStateOf { respRate.isNotEmpty() }
    val showDrugInfusions by derivedStateOf { drugNames.isNotEmpty() }
    val showMonitorEvents by derivedStateOf { monitorEvents.isNotEmpty() }


    // Derived states for showing chart divisions
    val showResumeChart by derivedStateOf { showHR || showNIBP || showMonitorEvents || showSPO2 }
    // The extra values chart holds temperature, EtCO2 and respiratory rate, so any one of them
    // with data is enough to show it.
    val showExtraValues by derivedStateOf { showTemperature || showEtco2 || showRespRate }
    // Monitor events are left out here because they get their own list at the bottom, not a legend
    // entry.
    val showLegends by derivedStateOf {
        showNIBP || showHR || showSPO2 || showTemperature || showEtco2 || showRespRate || showDrugInfusions
    }

    Column(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {

        // The resume chart is drawn when any of HR, NIBP, SpO2 or monitor events has data. Each
        // series is passed even when empty.
        if (showResumeChart) {
            AnestheticReportResumeChartView(
                xAxisData,
                yAxisData,
                monitorEvents,
                hrv,
                nibpResults,
                spo2,
                timeZone = timeZone,
                config = config
            )
        }

        if (showDrugInfusions) {
            AnestheticReportDrugInfusionsChartView(
                xAxisData,
                drugInfusions,
                config = config
            )
        }

        // This chart takes both temperature series together with EtCO2 and respiratory rate, even
        // if only one of them has data.
        if (showExtraValues) {

            AnestheticReportExtraValuesChartView(
                xAxisData,
                temperatures1,
                temperatures2,
                etco2,
                respRate,
                config = config
            )
        }

        // The legend gets each flag separately, so it can list only the signals that are actually
        // drawn above.
        if (showLegends) {
            AnestheticReportLegendsView(
                showNIBP = showNIBP,
                showHR = showHR,
                showSPO2 = showSPO2,
                showTemperature = showTemperature,
                showEtco2 = showEtco2,
                showRespRate = showRespRate,
                showDrugInfusions = showDrugInfusions,
                drugNames = drugNames,
                config = config
            )
        }

        // The events list is shown only when events exist, and it also receives the time zone used
        // for formatting times.
        if (showMonitorEvents) {
            AnestheticReportMonitorEventsView(
                monitorEvents = monitorEvents,
                timeZone = timeZone,
                config = config
            )
        }

    }
}
