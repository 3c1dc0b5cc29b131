/*
 * Shows a scrollable preview of an anesthetic report chart whose content is chosen by a
 * ChartPreviewState: nothing, a loading message, an error message or the chart itself. A Box
 * layers a vertically scrolling Column under a vertical scrollbar, and both read the same
 * ScrollState, so the scrollbar follows the content. The Column keeps a right-hand strip as wide
 * as the scrollbar so the bar never covers the content. A successful chart uses the default chart
 * config, with its line colors taken from the acquisition theme.
 */
package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.check_internet_connectivity
import zalnenex.app.generated.resources.failed_to_generate_chart
import zalnenex.app.generated.resources.loading_data
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.anestheticReportChartBuilder.AnestheticReportChartColors
import vet.inpulse.anestheticReportChartBuilder.AnestheticReportChartConfig
import vet.inpulse.anestheticReportChartBuilder.AnestheticReportChartView
import vet.inpulse.app.shared.viewModels.ChartPreviewState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SimpleErrorMessageView
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.theme.acquisitionColorsStyle

/**
 * Holds no state of its own: the caller passes the state and recomposes this view when it changes,
 * and the caller's modifier sets the size of the outer Box.
 */
@Composable
fun AnestheticReportChartPreviewView(
    modifier: Modifier,
    chartPreviewState: ChartPreviewState
) {
    // This one remembered ScrollState drives both the Column's verticalScroll and the scrollbar
    // adapter; giving each its own state would let the bar drift from the real scroll position.
    val scroll = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(scroll)
    // Read from a composition local, so the signal colors come from the nearest theme provider
    // above this view.
    val colors = acquisitionColorsStyle.current
    Box(
        modifier = modifier
    ) {
        // The end padding comes before verticalScroll, so the reserved strip sits outside the
        // scrolling area and stays free under the scrollbar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    end = inpLocalScrollbarStyle.current.thickness
                )
                .verticalScroll(
                    state = scroll
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            when (chartPreviewState) {
                // In Idle the Column stays empty and only the scrollbar is drawn.
                ChartPreviewState.Idle -> {
                    // Nothing
                }

                ChartPreviewState.Loading -> {
                    // The ellipsis is added after the localized text, so it shows in every
                    // language.
                    SimpleLoadingView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                        ,
                        message = stringResource(Res.string.loading_data) + "..."
                    )
                }

                is ChartPreviewState.Failed -> {
                    // The failure text comes straight from the state. The Android build offered a
                    // button opening the system Wi-Fi settings; the desktop has no such screen to
                    // open, so only the hint to check the connection is shown.
                    SimpleErrorMessageView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                        ,
                        error = stringResource(Res.string.failed_to_generate_chart),
                        message = chartPreviewState.error + "\n" + stringResource(Res.string.check_internet_connectivity),
                    )
                }

                is ChartPreviewState.Success -> {
                    // Only the width is fixed, so the chart takes its own height and the Column
                    // scrolls once the chart is taller than the Box. Each series gets the theme
                    // color of the signal behind it (hrv from ecg, spo2 from ppg), and every other
                    // color keeps its default.
                    AnestheticReportChartView(
                        modifier = Modifier
                            .fillMaxWidth()
                        ,
                        chartData = chartPreviewState.chartData,
                        config = AnestheticReportChartConfig.default()
                            .copy(
                                colors = AnestheticReportChartColors.default()
                                    .copy(
                                        hrv = colors.ecg,
                                        nibp = colors.nibp,
                                        spo2 = colors.ppg,
                                        temperature = colors.temperature
                                    )
                            )
                    )
                }
            }
        }
        // Drawn after the Column so it sits on top of it, aligned to the center of the end edge
        // inside the reserved strip.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier
                .align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}
