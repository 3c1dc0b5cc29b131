/*
 * Shows a download icon with a tooltip while a report URL is present, and on click exports that
 * report through the per-platform export helper. The URL state is read twice: once during
 * composition to decide whether the control appears, and again inside the click lambda so the
 * export uses the value current at click time. The button stays disabled while the PDF state is
 * Generating.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.download
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.root.viewModels.telemedControl.ReportPdfState
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportDetailViewModel
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.util.perPlatformExportReport

@Composable
private fun RowScope.ReportDownloadTooltip(
    reportUrl: State<String?>,
    screen: TelemedicineReportDetailScreen,
    settings: InpulseSettings,
    scope: CoroutineScope,
    viewModel: TelemedicineReportDetailViewModel,
    reportPdfState: State<ReportPdfState?>,
) {
    // Reading the value here ties this composable to the state, so the tooltip appears or
    // disappears as the URL changes.
    val reportUrlRemembered = reportUrl.value
    // A null, empty or whitespace-only URL renders nothing at all.
    if (!reportUrlRemembered.isNullOrBlank()) {
        InpTooltipView(
            text = stringResource(Res.string.download),
            content = {
                // The URL is read when clicked, not when the callback is remembered
                val reportUrlLocalize = remember(reportUrl, screen, settings, scope, viewModel) {
                    {
                        // The URL can change after composition, so a null here skips the export.
                        val reportUrlNotNull = reportUrl.value
                        if (reportUrlNotNull != null) {
                            // A category named A with month 3 and year 7 gives Report_A_3_7.
                            val filename =
                                "Report_${screen.category.name}_${screen.month}_${screen.year}"
                            // A new ExportReportCallback wrapping the view model is built on each
                            // click.
                            perPlatformExportReport(
                                settings,
                                scope,
                                reportUrlNotNull,
                                filename,
                                ExportReportCallback(viewModel)
                            )
                        }
                    }
                }
                IconButton(
                    enabled = reportPdfState.value !is ReportPdfState.Generating,
                    onClick = reportUrlLocalize,
                    content = {
                        Icon(
                            painter = painterResource(Res.drawable.download),
                            contentDescription = null
                        )
                    }
                )
            }
        )
    }
}
