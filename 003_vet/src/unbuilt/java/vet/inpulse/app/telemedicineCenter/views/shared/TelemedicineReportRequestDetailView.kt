/*
 * Renders the detail pane for one telemedicine report request as a stateless Compose screen whose
 * caller supplies every flag, progress value and callback. Three animated strips at the top
 * reflect record-data download, analysis download and PDF generation, and beneath them a
 * scrollable staggered grid holds the action buttons and full-width information rows. Lock, cancel
 * and send buttons exist only when their callback is non-null, while the PDF export button is
 * always present. Most buttons are enabled only while the request is locked for the current user,
 * with further conditions on analysis, download and PDF state. A scrollbar overlays the grid and
 * reads the same grid state, so both scroll together.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScheduleSend
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.HighlightOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.bad_quality
import zalnenex.app.generated.resources.cancel_exam
import zalnenex.app.generated.resources.canceled_by_requestor
import zalnenex.app.generated.resources.canceled_text
import zalnenex.app.generated.resources.export_pdf_icon_description
import zalnenex.app.generated.resources.lock_exam
import zalnenex.app.generated.resources.organization_text
import zalnenex.app.generated.resources.other_reason
import zalnenex.app.generated.resources.request_date
import zalnenex.app.generated.resources.script_text_color_picker
import zalnenex.app.generated.resources.send_report
import zalnenex.app.generated.resources.unlock_exam

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.vectorResource
import org.koin.compose.koinInject

import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.registration.views.shared.ReportDetailsView
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.views.InpElevatedButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberStaggeredGridScrollAdapter
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Draws the whole pane from its parameters and changes nothing itself: every user action goes out
 * through a callback, and the caller must feed new flags back in. The four in-progress flags
 * default to false, and the three optional callbacks default to null, which hides their buttons
 * entirely. `isLockedForMe` both chooses the lock button's label and gates the cancel, send and
 * PDF buttons, so a caller that never sets it leaves those buttons disabled.
 */
@Composable
fun TelemedicineReportRequestDetailView(
    modifier: Modifier,
    isLockedForMe: Boolean,
    isCanceled: Boolean,
    isUrgent: Boolean,
    isLockOrUnlockInProgress: Boolean = false,
    isCancelInProgress: Boolean = false,
    isSendingReportInProgress: Boolean = false,
    isExportingPdfInProgress: Boolean = false,
    cancelReason: TelemedicineReportRequestCancelReason?,
    organizationName: String?,
    reportDetailsInfos: ReportDetailsInfo,
    requestDate: Long?,
    hasAnalysis: Boolean,
    recordDataDownloadProgress: SyncDownloadProgress,
    analysisDownloadProgress: SyncDownloadProgress,
    pdfState: EcgReportPdfState,
    onOpenReportPdfRequest: () -> Unit,
    onSendReportRequest: (() -> Unit)? = null,
    onToggleLockReportRequest: (() -> Unit)? = null,
    onCancelReportRequest: (() -> Unit)? = null,
) {
    // Resolved from the Koin container on each composition and used only to format the request
    // date in the date row below.
    val stringsRepository: StringsRepository = koinInject<StringsRepository>()

    // Remembered across recompositions so scroll position survives state changes. The same object
    // must reach both the grid and the scrollbar adapter, or the scrollbar would track a different
    // list.
    val lazyListState = rememberLazyStaggeredGridState()
    // Wraps the grid state for `InpScrollbarView` at the bottom of the Box, which needs this
    // adapter rather than the raw state.
    val scrollAdapter = inpRememberStaggeredGridScrollAdapter(lazyListState)

    // The progress strips are stacked above the grid so they stay fixed while the grid scrolls
    // underneath.
    Column(
        modifier = modifier
    ) {
        // Animates the change each time the record-data progress value differs from the previous
        // one, crossfading between the old and new `SyncProgressBar` content.
        AnimatedContent(
            targetState = recordDataDownloadProgress,
            modifier = Modifier,
        ) { syncProgress ->
            SyncProgressBar(syncProgress)
        }
        // The same treatment for the analysis download, kept as a separate strip so both downloads
        // can show progress at once.
        AnimatedContent(
            targetState = analysisDownloadProgress,
            modifier = Modifier,
        ) { syncProgress ->
            SyncProgressBar(syncProgress)
        }
        // Renders an indeterminate bar only while the PDF state is `Generating`; every other state
        // renders nothing, so the strip collapses and the animation covers its appearing and
        // disappearing.
        AnimatedContent(
            targetState = pdfState,
            modifier = Modifier,
        ) { pdfState ->
            if (pdfState is EcgReportPdfState.Generating) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // The Box lets the scrollbar be aligned over the grid's right edge instead of taking its
        // own layout space.
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The adaptive columns are each at least 190dp wide. A narrow pane therefore stacks
            // the buttons in one column, while a wider pane places them side by side; full-line
            // items ignore the column count.
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Adaptive(190.dp),
                modifier = Modifier.padding(8.dp),
                state = lazyListState,
                verticalItemSpacing = 8.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {

                // The lock toggle is only emitted when a toggle callback is supplied, which lets
                // read-only callers omit it.
                onToggleLockReportRequest?.let { toggleLockRequest ->
                    item {
                        InpElevatedButton(
                            modifier = Modifier.fillMaxWidth(),
                            text = if (isLockedForMe) {
                                // When the request is already locked for this user the button
                                // offers the opposite action, so the label reads unlock and it
                                // reads lock otherwise.
                                stringResource(Res.string.unlock_exam)
                            } else {
                                stringResource(Res.string.lock_exam)
                            },
                            onClick = onToggleLockReportRequest,
                            trailingIcon = {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The spinner replaces the icon while a lock or unlock call is
                                    // pending, but the button itself stays clickable because no
                                    // `enabled` flag is passed.
                                    if (isLockOrUnlockInProgress) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(18.dp),
                                        )
                                    } else {
                                        // The icon mirrors the label: when locked for me it shows
                                        // an open lock as the action to take, and a closed lock
                                        // otherwise; the change between the two is animated.
                                        AnimatedContent(isLockedForMe) { isLockedForMe ->
                                            if (isLockedForMe) {
                                                Icon(
                                                    Icons.Default.LockOpen,
                                                    contentDescription = null
                                                )
                                            } else {
                                                Icon(
                                                    Icons.Default.Lock,
                                                    contentDescription = null
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }
                }

                // Cancelling is only offered when a callback is given, and it is enabled only
                // while the user holds the lock.
                onCancelReportRequest?.let { cancelReportRequest ->
                    item {
                        // Unlike the lock button, this one is disabled without the lock, so a user
                        // cannot cancel a request someone else is working on.
                        InpElevatedButton(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = isLockedForMe,
                            text = stringResource(Res.string.cancel_exam),
                            onClick = cancelReportRequest,
                            trailingIcon = {
                                AnimatedContent(isCancelInProgress) { reason ->
                                    if (reason) {
                                        // While the cancel call runs, a 24dp spinner takes the
                                        // icon's place; the lambda's boolean is the in-progress
                                        // flag, not a reason.
                                        CircularProgressIndicator(
                                            modifier = Modifier
                                                .size(24.dp)
                                        )
                                    } else {
                                        Icon(
                                            Icons.Default.Cancel,
                                            contentDescription = "Canceled",
                                        )
                                    }
                                }
                            }
                        )
                    }
                }

                // Sending needs the lock and an analysis: for example, with `isLockedForMe` true
                // but `hasAnalysis` false, the button is shown but disabled.
                onSendReportRequest?.let { sendReportRequest ->
                    item {
                        InpElevatedButton(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = isLockedForMe && hasAnalysis,
                            text = stringResource(Res.string.send_report),
                            onClick = sendReportRequest,
                            trailingIcon = {
                                AnimatedContent(isSendingReportInProgress) {
                                    // `it` is `isSendingReportInProgress`; true shows the spinner
                                    // and false shows the send icon.
                                    if (it) {
                                        CircularProgressIndicator(
                                            modifier = Modifier
                                                .size(18.dp),
                                        )
                                    } else {
                                        Icon(
                                            Icons.AutoMirrored.Filled.ScheduleSend,
                                            contentDescription = "Send report"
                                        )
                                    }
                                }
                            }
                        )
                    }
                }
                // The PDF export button has no null check, so it always appears, but its
                // enablement depends on four conditions.
                item {
                    // Keyed on `pdfState` so the derived value is rebuilt whenever a new state
                    // object is passed in; it is true only for `Generating`.
                    val isGeneratingPdf by remember(pdfState) {
                        derivedStateOf {
                            pdfState is EcgReportPdfState.Generating
                        }
                    }

                    // True while either download is `Preparing` or `Downloading`. For example, a
                    // finished record download with the analysis still `Preparing` still yields
                    // true and blocks export.
                    val isDownloading by remember(recordDataDownloadProgress, analysisDownloadProgress) {
                        derivedStateOf {
                            recordDataDownloadProgress is SyncDownloadProgress.Downloading
                                    || recordDataDownloadProgress is SyncDownloadProgress.Preparing
                                    || analysisDownloadProgress is SyncDownloadProgress.Downloading
                                    || analysisDownloadProgress is SyncDownloadProgress.Preparing
                        }
                    }
                    // Export needs the lock and an analysis, no active download and no PDF already
                    // being generated, which prevents starting a second generation mid-run or
                    // exporting from partial data.
                    InpElevatedButton(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isLockedForMe && hasAnalysis && !isDownloading && !isGeneratingPdf,
                        text = stringResource(Res.string.export_pdf_icon_description),
                        onClick = onOpenReportPdfRequest,
                        trailingIcon = {
                            AnimatedContent(isExportingPdfInProgress) {
                                // The spinner follows the separate `isExportingPdfInProgress`
                                // flag, not `pdfState`, so the caller controls it independently of
                                // the progress strip above.
                                if (it) {
                                    CircularProgressIndicator(
                                        modifier = Modifier
                                            .size(18.dp),
                                    )
                                } else {
                                    // The icon comes from the generated drawable resources rather
                                    // than the Material icon set.
                                    Icon(
                                        vectorResource(Res.drawable.script_text_color_picker),
                                        contentDescription = "PDF"
                                    )
                                }
                            }
                        }
                    )
                }

                // The urgent banner is emitted only for urgent requests and spans the full grid
                // width so it reads as a heading under the buttons.
                if (isUrgent) {
                    item(
                        span = StaggeredGridItemSpan.FullLine
                    ) {
                        // The tertiary container colours set the banner apart, and the icon and
                        // text use the matching on-container colour so they stay readable in
                        // either theme.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            color = MaterialTheme.colorScheme.tertiaryContainer,
                            shape = MaterialTheme.shapes.small,
                        ) {
                            Row(
                                modifier = Modifier.padding(4.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    Icons.Default.Warning,
                                    contentDescription = "Urgent",
                                    tint = MaterialTheme.colorScheme.onTertiaryContainer
                                )
                                // A fixed 4dp gap between the warning icon and the label.
                                Spacer(modifier = Modifier.size(4.dp))
                                Text(
                                    text = "Urgent",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onTertiaryContainer
                                )
                            }
                        }
                    }
                }

                // The report details span every column so their layout does not depend on how many
                // button columns fit.
                item(
                    span = StaggeredGridItemSpan.FullLine
                ) {
                    // A null organization name is shown as an empty string rather than leaving the
                    // field out.
                    ReportDetailsView(
                        modifier = Modifier
                            .padding(horizontal = 16.dp),
                        organizationTitle = stringResource(Res.string.organization_text),
                        organizationName = organizationName ?: "",
                        reportDetailsInfos = reportDetailsInfos,
                        false,
                        maxWidth = 24.dp,
                    )
                }

                // The request-date row spans all columns, with the send icon, a label and the
                // formatted date laid out left to right.
                item(
                    span = StaggeredGridItemSpan.FullLine
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Default.ScheduleSend,
                            contentDescription = null,
                            modifier = Modifier
                                .size(24.dp),
                        )
                        // The colon is appended in code, so the translated resource holds only the
                        // label.
                        Text(
                            text = stringResource(Res.string.request_date) + ":",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The nullable timestamp is handed straight to the strings repository,
                        // which decides how to format it.
                        Text(
                            text = stringsRepository.getDateAtTime(requestDate),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // This item is emitted on every composition. When the request is not canceled its
                // column has no children, so it adds only the grid's item spacing.
                item(
                    span = StaggeredGridItemSpan.FullLine
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The cancel notice and reason appear only when `isCanceled` is true;
                        // `cancelReason` alone never shows them.
                        if (isCanceled) {
                            // Because the `when` is an expression, it must cover every enum
                            // constant plus null. `UNKNOWN` and null both yield an empty reason
                            // line, while the other three map to localized strings.
                            val cancelReasonText: String =
                                when (cancelReason) {
                                    TelemedicineReportRequestCancelReason.UNKNOWN -> ""
                                    TelemedicineReportRequestCancelReason.BAD_QUALITY -> stringResource(
                                        Res.string.bad_quality
                                    )

                                    TelemedicineReportRequestCancelReason.OTHER_REASON -> stringResource(
                                        Res.string.other_reason
                                    )

                                    TelemedicineReportRequestCancelReason.CANCELED_BY_REQUESTOR -> stringResource(
                                        Res.string.canceled_by_requestor
                                    )

                                    null -> ""
                                }

                            // The heading row puts an error-tinted icon before the canceled label.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.Default.HighlightOff,
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = MaterialTheme.colorScheme.error
                                )
                                // The label is clipped to one line with an ellipsis so a long
                                // translation cannot push the row onto a second line.
                                Text(
                                    text = stringResource(Res.string.canceled_text),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.error,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // The 28dp start padding is the 24dp icon plus the 4dp row spacing,
                            // which lines the reason text up under the canceled label rather than
                            // under the icon.
                            Text(
                                modifier = Modifier.padding(
                                    start = 28.dp
                                ),
                                text = cancelReasonText,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.error,
                                )
                        }
                    }
                }
            }
            // Kept always visible and aligned to the right edge over the grid, and driven by the
            // adapter built from the same grid state.
            InpScrollbarView(
                modifier = Modifier
                    .align(Alignment.CenterEnd),
                scrollAdapter = scrollAdapter,
                alwaysVisible = true,
            )
        }
    }
}
