/*
 * Renders the five fields of a finished report (telemedicine center, report date, analyst,
 * comments and conclusion), each as a titled ReportItemSectionView. A Boolean flag picks between a
 * single vertical stack and a two-column layout; both layouts show the same fields with the same
 * fallback texts. Any nullable field that is null or blank is replaced by its own localized
 * placeholder string, so none of those four sections shows an empty body.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analyst
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.conclusion
import zalnenex.app.generated.resources.empty_analyst
import zalnenex.app.generated.resources.empty_comments
import zalnenex.app.generated.resources.empty_conclusion
import zalnenex.app.generated.resources.empty_report_date
import zalnenex.app.generated.resources.report_date
import zalnenex.app.generated.resources.telemedicine_center
import org.jetbrains.compose.resources.stringResource

/**
 * Declared as an extension on AnimatedContentScope, so it can only be called where such a scope is
 * the receiver, such as the content lambda of AnimatedContent; targetState chooses the layout on
 * each recomposition.
 */
@Composable
internal fun AnimatedContentScope.ReportReadyCardViewContent(
    targetState: Boolean,
    telemedicineCenter: String,
    reportDate: String?,
    analyst: String?,
    comments: String?,
    conclusion: String?
) {
    // True gives a single column of all five sections, separated by 8dp spacers.
    if (targetState) {
        Column {
            // telemedicineCenter is non-null and shown as given, even when blank; only the four
            // nullable fields get placeholders.
            ReportItemSectionView(
                title = stringResource(Res.string.telemedicine_center),
                content = telemedicineCenter
            )
            Spacer(modifier = Modifier.height(8.dp))
            // isNullOrBlank covers null, empty and whitespace-only values, so a date of "  " shows
            // the empty_report_date text instead of a blank line.
            ReportItemSectionView(
                title = stringResource(Res.string.report_date),
                content = if (reportDate.isNullOrBlank()) stringResource(Res.string.empty_report_date) else reportDate
            )
            Spacer(modifier = Modifier.height(8.dp))
            ReportItemSectionView(
                title = stringResource(Res.string.analyst),
                content = if (analyst.isNullOrBlank()) stringResource(Res.string.empty_analyst) else analyst
            )
            Spacer(modifier = Modifier.height(8.dp))
            ReportItemSectionView(
                title = stringResource(Res.string.comments_text),
                content = if (comments.isNullOrBlank()) stringResource(Res.string.empty_comments) else comments
            )
            Spacer(modifier = Modifier.height(8.dp))
            ReportItemSectionView(
                title = stringResource(Res.string.conclusion),
                content = if (conclusion.isNullOrBlank()) stringResource(Res.string.empty_conclusion) else conclusion
            )
        }
    } else {
        // False splits the fields across the full width: SpaceBetween pushes the two columns to
        // opposite edges, and Top aligns their first titles.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The 16dp end padding keeps a gap between this left column's text and the right
            // column.
            Column(modifier = Modifier.padding(end = 16.dp)) {
                ReportItemSectionView(
                    title = stringResource(Res.string.telemedicine_center),
                    content = telemedicineCenter
                )
                Spacer(modifier = Modifier.height(8.dp))
                ReportItemSectionView(
                    title = stringResource(Res.string.report_date),
                    content = if (reportDate.isNullOrBlank()) stringResource(Res.string.empty_report_date) else reportDate
                )
                ReportItemSectionView(
                    title = stringResource(Res.string.analyst),
                    content = if (analyst.isNullOrBlank()) stringResource(Res.string.empty_analyst) else analyst
                )
            }
            // The right column holds comments and then conclusion, with the same placeholder rule
            // as the stacked layout.
            Column {
                ReportItemSectionView(
                    title = stringResource(Res.string.comments_text),
                    content = if (comments.isNullOrBlank()) stringResource(Res.string.empty_comments) else comments
                )
                Spacer(modifier = Modifier.height(8.dp))
                ReportItemSectionView(
                    title = stringResource(Res.string.conclusion),
                    content = if (conclusion.isNullOrBlank()) stringResource(Res.string.empty_conclusion) else conclusion
                )
            }
        }
    }
}
