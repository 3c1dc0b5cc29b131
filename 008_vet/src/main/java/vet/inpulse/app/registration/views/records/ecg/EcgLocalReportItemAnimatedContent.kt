/*
 * Renders one saved ECG report entry inside an AnimatedContent transition, showing the report
 * date, responsible person, comments and conclusion, with delete, PDF export and open actions. The
 * class captures all data and callbacks at construction, and the composable invoke draws them with
 * the animation scope and a compact flag. The compact layout stacks the four sections vertically,
 * while the wide layout splits them into two columns with every button in one row. Both layouts
 * read isDownloading and isGenerating during composition, so a change to either state recomposes
 * the item and re-evaluates which buttons are enabled.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.conclusion
import zalnenex.app.generated.resources.empty_comments
import zalnenex.app.generated.resources.empty_conclusion
import zalnenex.app.generated.resources.empty_responsible
import zalnenex.app.generated.resources.export_pdf_icon_description
import zalnenex.app.generated.resources.exporting_pdf_text
import zalnenex.app.generated.resources.report_date
import zalnenex.app.generated.resources.responsible_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.TextButtonWithProgressIndicatorView
import vet.inpulse.core.models.repository.StringsRepository
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.open_analysis

/**
 * The two flags are passed as State and read only inside invoke, so each composition uses their
 * current values rather than the values present when the object was built; the other fields stay
 * fixed for the instance's lifetime.
 */
class EcgLocalReportItemAnimatedContent(
    private val stringsRepository: StringsRepository,
    private val reportDate: Long,
    private val responsible: String?,
    private val comments: String?,
    private val conclusion: String?,
    private val onOpenAnalysisRequest: () -> Unit,
    private val onDeleteAnalysisRequest: () -> Unit,
    private val buttonStatus: ButtonStatus,
    private val onGeneratePdfRequest: () -> Unit,
    private val isDownloading: State<Boolean>,
    private val isGenerating: State<Boolean>,
) {
    /**
     * Declared as an operator so a caller can draw the item as item(scope, isCompact); the layout
     * choice is made anew on every composition from the isCompact argument.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        isCompact: Boolean,
    ) {
        with(animatedContentScope) {
            // Both branches show the same four values and the same three callbacks, so any change
            // to labels, fallbacks or enable rules has to be made in both.
            if (isCompact) {
                // Compact layout: all sections stacked, open button below the action row
                Column {
                    // reportDate is handed unchanged to getDateAtTime, so the displayed format
                    // comes entirely from the repository.
                    ReportItemSectionView(
                        modifier = Modifier.fillMaxWidth(),
                        title = stringResource(Res.string.report_date),
                        value = stringsRepository.getDateAtTime(reportDate),
                    )
                    Spacer(Modifier.height(8.dp))
                    // A null or blank name falls back to the localized placeholder, e.g. "  "
                    // fails isNotBlank, takeIf yields null and the elvis picks empty_responsible;
                    // a name with surrounding spaces is shown untrimmed.
                    ReportItemSectionView(
                        modifier = Modifier.fillMaxWidth(),
                        title = stringResource(Res.string.responsible_text),
                        value = responsible
                            ?.takeIf(String::isNotBlank)
                            ?: stringResource(Res.string.empty_responsible),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Same null-or-blank fallback as the responsible field, using the
                    // empty_comments text.
                    ReportItemSectionView(
                        modifier = Modifier.fillMaxWidth(),
                        title = stringResource(Res.string.comments_text),
                        value = comments
                            ?.takeIf(String::isNotBlank)
                            ?: stringResource(Res.string.empty_comments),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Conclusion follows the same rule, with empty_conclusion as its placeholder.
                    ReportItemSectionView(
                        modifier = Modifier.fillMaxWidth(),
                        title = stringResource(Res.string.conclusion),
                        value = conclusion
                            ?.takeIf(String::isNotBlank)
                            ?: stringResource(Res.string.empty_conclusion),
                    )
                    // spacedBy with Alignment.End packs the buttons against the right edge with
                    // 8dp gaps instead of spreading them across the width.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(
                            space = 8.dp,
                            alignment = Alignment.End,
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Delete has no enabled condition, so it stays clickable even while a
                        // download or PDF generation is running.
                        TextButton(
                            onClick = onDeleteAnalysisRequest,
                        ) { Text(stringResource(Res.string.delete)) }
                        // Export is enabled only when neither flag is set, e.g. isDownloading
                        // false and isGenerating true disables it; the progress label is the
                        // localized text with "..." appended, and buttonStatus is passed through
                        // as is.
                        TextButtonWithProgressIndicatorView(
                            status = buttonStatus,
                            enabled = !isDownloading.value && !isGenerating.value,
                            idleText = stringResource(Res.string.export_pdf_icon_description),
                            progressText = stringResource(Res.string.exporting_pdf_text) + "...",
                            onClick = onGeneratePdfRequest,
                        )
                    }
                    // Aligned to the end within the Column, below the action row; it is blocked
                    // only by downloading, so it remains usable while a PDF is being generated.
                    TextButton(
                        modifier = Modifier.align(Alignment.End),
                        enabled = !isDownloading.value,
                        onClick = onOpenAnalysisRequest,
                    ) { Text(text = stringResource(Res.string.open_analysis)) }
                }
            } else {
                // Wide layout: two section columns side by side, all buttons in one row
                Column {
                    // SpaceBetween pushes the second column to the right edge, and the first
                    // column's end padding keeps at least 16dp between them when space is tight.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Unlike the compact branch, these sections get no fillMaxWidth, so each
                        // column is only as wide as its content.
                        Column(
                            modifier = Modifier.padding(end = 16.dp),
                        ) {
                            ReportItemSectionView(
                                title = stringResource(Res.string.report_date),
                                value = stringsRepository.getDateAtTime(reportDate),
                            )
                            Spacer(Modifier.height(8.dp))
                            ReportItemSectionView(
                                title = stringResource(Res.string.responsible_text),
                                value = responsible
                                    ?.takeIf(String::isNotBlank)
                                    ?: stringResource(Res.string.empty_responsible),
                            )
                        }
                        // Holds the longer free-text fields, comments and conclusion, next to the
                        // date and responsible column.
                        Column {
                            ReportItemSectionView(
                                title = stringResource(Res.string.comments_text),
                                value = comments
                                    ?.takeIf(String::isNotBlank)
                                    ?: stringResource(Res.string.empty_comments),
                            )
                            Spacer(Modifier.height(8.dp))
                            ReportItemSectionView(
                                title = stringResource(Res.string.conclusion),
                                value = conclusion
                                    ?.takeIf(String::isNotBlank)
                                    ?: stringResource(Res.string.empty_conclusion),
                            )
                        }
                    }
                    // Same arrangement as the compact action row, but the open button joins it as
                    // a third item, giving the order delete, export, open.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(
                            space = 8.dp,
                            alignment = Alignment.End,
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(
                            onClick = onDeleteAnalysisRequest,
                        ) { Text(stringResource(Res.string.delete)) }
                        // Must keep the same enable rule and labels as the compact export button
                        // above.
                        TextButtonWithProgressIndicatorView(
                            status = buttonStatus,
                            enabled = !isDownloading.value && !isGenerating.value,
                            idleText = stringResource(Res.string.export_pdf_icon_description),
                            progressText = stringResource(Res.string.exporting_pdf_text) + "...",
                            onClick = onGeneratePdfRequest,
                        )
                        // Open is disabled only by downloading, matching the compact branch.
                        TextButton(
                            enabled = !isDownloading.value,
                            onClick = onOpenAnalysisRequest,
                        ) { Text(text = stringResource(Res.string.open_analysis)) }
                    }
                }
            }
        }
    }
}
