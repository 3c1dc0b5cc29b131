/*
 * Shows a tooltip-wrapped download button only while the report URL state holds a non-blank value.
 * A click passes the current URL, a name built from the display month and year, and a callback
 * wrapping the view model to perPlatformExportReport. The button stays disabled while the PDF
 * state is Generating.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.download
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailViewModel
import vet.inpulse.app.root.viewModels.telemedControl.ReportPdfState
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.util.perPlatformExportReport

@Composable
fun RowScope.OrganizationReportDetailDownloadTooltip(
    reportUrl: State<String?>,
    displayMonth: Any,
    displayYear: Any,
    settings: InpulseSettings,
    scope: CoroutineScope,
    viewModel: OrganizationReportDetailViewModel,
    reportPdfState: State<ReportPdfState?>
) {
    // Reading the state at call time lets the remembered click lambda see the latest URL rather
    // than the value at first composition.
    val currentUrl = { reportUrl.value }

    if (currentUrl() != null && !currentUrl().isNullOrBlank()) {
        InpTooltipView(text = stringResource(Res.string.download)) {
            val onClick: () -> Unit = remember(reportUrl, displayMonth, displayYear, settings, scope, viewModel) {
                {
                    // If the URL has turned null since composition, the click does nothing.
                    currentUrl()?.let {
                        // The name uses each value's string form; e.g. month 3 and year 2024 give
                        // Organization_Report_3_2024.
                        perPlatformExportReport(
                            settings,
                            scope,
                            it,
                            "Organization_Report_${displayMonth}_$displayYear",
                            ReportExportCallback(viewModel)
                        )
                    }
                }
            }

            // Reading reportPdfState.value here recomposes the button when generation starts or
            // ends, so repeat exports are blocked meanwhile.
            IconButton(
                onClick = onClick,
                enabled = reportPdfState.value !is ReportPdfState.Generating
            ) {
                DownloadIcon()
            }
        }
    }
}
