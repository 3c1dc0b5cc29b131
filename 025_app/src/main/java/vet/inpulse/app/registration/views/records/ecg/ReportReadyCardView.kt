/*
 * Shows an elevated card with a centred title, five labelled report fields and two buttons that
 * open a PDF and a chat. The card measures its own width after layout and keeps it in remembered
 * state. That width selects either a stacked layout or a two-column layout, and AnimatedContent
 * animates the change between them. Each optional field falls back to a localized placeholder when
 * it is null or blank. Button clicks go straight to the caller's lambdas, and an unread-messages
 * flag toggles a badge on the chat button.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Task
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analyst
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.conclusion
import zalnenex.app.generated.resources.empty_analyst
import zalnenex.app.generated.resources.empty_comments
import zalnenex.app.generated.resources.empty_conclusion
import zalnenex.app.generated.resources.empty_report_date
import zalnenex.app.generated.resources.open_chat
import zalnenex.app.generated.resources.pdf_report
import zalnenex.app.generated.resources.report_date
import zalnenex.app.generated.resources.telemedicine_center
import zalnenex.app.generated.resources.your_report_is_ready
import org.jetbrains.compose.resources.stringResource

/**
 * The caller owns all data and handles both requests; the only state held here is the measured
 * width. The modifier is applied to the outer card, so any size the caller imposes decides which
 * layout is used.
 */
@Composable
internal fun ReportReadyCardView(
    modifier: Modifier = Modifier,
    telemedicineCenter: String,
    reportDate: String?,
    analyst: String?,
    comments: String?,
    conclusion: String?,
    hasUnreadMessages: Boolean,
    onOpenChatRequest: () -> Unit,
    onOpenPdfRequest: () -> Unit
) {
    // Starts at 0.dp, so the first frame always uses the stacked layout. Once onSizeChanged
    // reports the real width, recomposition may switch to two columns.
    var totalWidth by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    // onSizeChanged reports pixels, and density converts them to dp before the 980.dp comparison.
    // For example, 2400 px at density 2.0 is 1200.dp and gives two columns, while the same 2400 px
    // at density 3.0 is 800.dp and stays stacked. Later resizes re-check the breakpoint.
    ElevatedCard(
        modifier = modifier.onSizeChanged { size ->
            totalWidth = with(density) { size.width.toDp() }
        }
    ) {
        // This padding sits inside the card, so the measured width includes it, while the content
        // is laid out 32.dp narrower.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services rely on the title text beside it.
                Icon(imageVector = Icons.Default.Task, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(Res.string.your_report_is_ready),
                    style = MaterialTheme.typography.titleLarge
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Narrow cards stack every section; wider ones split them into two columns.
            AnimatedContent(targetState = totalWidth < 980.dp) { isLessThan980 ->
                if (isLessThan980) {
                    Column {
                        // telemedicineCenter is non-null and is shown exactly as given, with no
                        // placeholder even when it is blank.
                        ReportItemSectionView(
                            title = stringResource(Res.string.telemedicine_center),
                            value = telemedicineCenter
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // isNullOrBlank treats null, empty and whitespace-only values alike; for
                        // example, a date of "  " shows the empty_report_date text. Smart casting
                        // lets reportDate be used as a non-null String in the else branch.
                        ReportItemSectionView(
                            title = stringResource(Res.string.report_date),
                            value = if (reportDate.isNullOrBlank()) stringResource(Res.string.empty_report_date) else reportDate
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        ReportItemSectionView(
                            title = stringResource(Res.string.analyst),
                            value = if (analyst.isNullOrBlank()) stringResource(Res.string.empty_analyst) else analyst
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        ReportItemSectionView(
                            title = stringResource(Res.string.comments_text),
                            value = if (comments.isNullOrBlank()) stringResource(Res.string.empty_comments) else comments
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        ReportItemSectionView(
                            title = stringResource(Res.string.conclusion),
                            value = if (conclusion.isNullOrBlank()) stringResource(Res.string.empty_conclusion) else conclusion
                        )
                    }
                } else {
                    // SpaceBetween pushes the second column against the right edge, and the first
                    // column's end padding keeps at least 16.dp between the two columns.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The left column holds the centre, date and analyst, and the right column
                        // holds comments and conclusion. Both columns size to their content rather
                        // than sharing the width equally.
                        Column(modifier = Modifier.padding(end = 16.dp)) {
                            ReportItemSectionView(
                                title = stringResource(Res.string.telemedicine_center),
                                value = telemedicineCenter
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            ReportItemSectionView(
                                title = stringResource(Res.string.report_date),
                                value = if (reportDate.isNullOrBlank()) stringResource(Res.string.empty_report_date) else reportDate
                            )
                            ReportItemSectionView(
                                title = stringResource(Res.string.analyst),
                                value = if (analyst.isNullOrBlank()) stringResource(Res.string.empty_analyst) else analyst
                            )
                        }
                        // Long comments widen this column and can squeeze the left column, because
                        // no weight divides the row.
                        Column {
                            ReportItemSectionView(
                                title = stringResource(Res.string.comments_text),
                                value = if (comments.isNullOrBlank()) stringResource(Res.string.empty_comments) else comments
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            ReportItemSectionView(
                                title = stringResource(Res.string.conclusion),
                                value = if (conclusion.isNullOrBlank()) stringResource(Res.string.empty_conclusion) else conclusion
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // spacedBy with Alignment.End right-aligns the buttons with an 8.dp gap between them,
            // so the PDF button always sits left of the chat button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, alignment = Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = onOpenPdfRequest,
                    content = { Text(text = stringResource(Res.string.pdf_report)) }
                )
                // When hasUnreadMessages flips, AnimatedContent animates between the badged and
                // plain chat buttons. Both branches call the same onOpenChatRequest, so only the
                // badge differs.
                AnimatedContent(targetState = hasUnreadMessages) { showBadge ->
                    if (showBadge) {
                        // Badge() with no content draws a small dot over the chat button rather
                        // than a count.
                        BadgedBox(
                            badge = { Badge() },
                            content = {
                                TextButton(
                                    onClick = onOpenChatRequest,
                                    content = { Text(text = stringResource(Res.string.open_chat)) }
                                )
                            }
                        )
                    } else {
                        TextButton(
                            onClick = onOpenChatRequest,
                            content = { Text(text = stringResource(Res.string.open_chat)) }
                        )
                    }
                }
            }
        }
    }
}
