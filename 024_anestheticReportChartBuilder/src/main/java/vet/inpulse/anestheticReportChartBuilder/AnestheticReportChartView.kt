package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.calculateMaxValue
import vet.inpulse.core.models.report.anesthetic_record.calculateMinValue
import vet.inpulse.core.models.report.anesthetic_record.expandTimeBounds

// Builds the full anesthetic report chart: derives axis data and the series from the chart data,
// works out which sections have values, and shows only those sections.
@Composable
fun AnestheticReportChartView(
    modifier: Modifier,
    chartData: AnestheticReportChartData,
    timeZone: TimeZone? = TimeZone.currentSystemDefault(),
    config: AnestheticReportChartConfig? = AnestheticReportChartConfig.default()
) {
    // Each value is remembered with chartData as its key, so it is recomputed only when a
    // different chartData is passed in.
    val xAxisData by remember(chartData) {
        derivedStateOf {
            // This `when` has no else branch, so a new AnestheticReportChartData variant will not
            // compile until every block here handles it.
            when (chartData) {
                is AnestheticReportChartData.V1 -> {
                    // The time axis is widened to cover every drug infusion point as well as the
                    // first and last data times, so infusions that start before or end after the
                    // monitored data still fit on the shared axis.
                    val (first, last) = expandTimeBounds(
                        chartData.drugInfusions.values.flatten(),
                        chartData.firstDataTime,
                        chartData.lastDataTime
                    )
                    // The same xAxisData is passed to the resume, drug infusion and extra values
                    // charts, so their time scales line up vertically.
                    calculateTimeAxis(first, last)
                }
            }
        }
    }

    val yAxisData by remember(chartData) {
        derivedStateOf {
            // One value range is computed from the minimum and maximum across the chart data and
            // shared by the resume chart.
            calculateValuesRange(
                calculateMinValue(chartData),
                calculateMaxValue(chartData),
            )
        }
    }

    val monitorEvents by remember(chartData) {
        derivedStateOf {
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

    val showNIBP by derivedStateOf {
        nibpResults.isNotEmpty()
    }

    val showHR by derivedStateOf {
        // hrv is a list of lists, so heart rate is shown only when at least one inner list has
        // points; a list of empty lists counts as no data.
        hrv.flatten().isNotEmpty()
    }

    val showSPO2 by derivedStateOf {
        spo2.isNotEmpty()
    }

    val showTemperature by derivedStateOf {
        // The temperature section appears when either temperature series has values.
        temperatures1.isNotEmpty() || temperatures2.isNotEmpty()
    }

    val showEtco2 by derivedStateOf {
        etco2.isNotEmpty()
    }

    val showRespRate by derivedStateOf {
        respRate.isNotEmpty()
    }

    val showDrugInfusions by derivedStateOf {
        drugNames.isNotEmpty()
    }

    val showMonitorEvents by derivedStateOf {
        monitorEvents.isNotEmpty()
    }

    // The resume chart combines heart rate, NIBP, SpO2 and monitor events, so it is shown if any
    // one of them has data.
    val showResumeChart by derivedStateOf {
        showHR || showNIBP || showMonitorEvents || showSPO2
    }

    val showExtraValues by derivedStateOf {
        showTemperature || showEtco2 || showRespRate
    }

    // Monitor events are left out here because they have no legend entry and are listed in their
    // own view below.
    val showLegends by derivedStateOf {
        showNIBP || showHR || showSPO2 || showTemperature || showEtco2 || showRespRate || showDrugInfusions
    }

    // The order of the sections below sets their vertical order on screen. Sections without data
    // are skipped, and the spacing closes up around them.
    Column(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {

        if (showResumeChart) {
            AnestheticReportResumeChartView(
                xAxisData,
                yAxisData,
                monitorEvents,
                hrv,
                nibpResults,
                spo2,
                timeZone,
                config
            )
        }

        if (showDrugInfusions) {
            AnestheticReportDrugInfusionsChartView(xAxisData, drugInfusions, config)
        }

        if (showExtraValues) {
            AnestheticReportExtraValuesChartView(
                xAxisData,
                temperatures1,
                temperatures2,
                etco2,
                respRate,
                config
            )
        }

        if (showLegends) {
            AnestheticReportLegendsView(
                showNIBP,
                showHR,
                showSPO2,
                showTemperature,
                showEtco2,
                showRespRate,
                showDrugInfusions,
                drugNames,
                config
            )
        }

        if (showMonitorEvents) {
            AnestheticReportMonitorEventsView(monitorEvents, timeZone, config)
        }
    }
}
