/*
 * Draws the detail screen of one telemedicine report request. The caller passes in every flag,
 * progress value and callback, and the view keeps no state of its own except the scroll position.
 * Up to three animated status rows show the record download, the analysis download and the PDF
 * state, and they sit above a scrolling staggered grid. The grid lists the action buttons first,
 * then full-width items for urgency, patient details, request date and cancel status. Each
 * button's enabled state comes from these same inputs, above all whether this user holds the lock,
 * and the grid and its scrollbar share one scroll state.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberStaggeredGridScrollAdapter
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.core.models.repository.StringsRepository
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.lock_exam

/**
 * The three callbacks that default to null double as switches: a screen that passes none of them
 * shows only the PDF button. The in-progress flags default to false, so those buttons show no
 * loading state unless the caller sets them.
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
    pdfState: EcgReportPdfState?,
    onOpenReportPdfRequest: () -> Unit,
    onSendReportRequest: (() -> Unit)? = null,
    onToggleLockReportRequest: (() -> Unit)? = null,
    onCancelReportRequest: (() -> Unit)? = null,
) {
    // This instance serves the request date row. The other items resolve their own
    // StringsRepository inside their item scope.
    val stringsRepository = koinInject<StringsRepository>()
    // The same staggered grid state goes to the grid and to the scrollbar adapter, so the
    // scrollbar tracks the grid's real scroll position.
    val lazyListState = rememberLazyStaggeredGridState()
    // The adapter is remembered against the grid state, so it is kept across recompositions
    // instead of being rebuilt for each frame.
    val scrollbarAdapter = inpRememberStaggeredGridScrollAdapter(lazyListState)

    // The caller's modifier applies only to this outer Column. The status rows stack in a fixed
    // order above the grid: record data, then analysis, then PDF.
    Column(modifier = modifier) {
        // Progress rows appear only while a download is actually running; Idle and Finished both
        // render nothing, so the row animates out once the download completes.
        AnimatedContent(recordDataDownloadProgress) { progress ->
            if (progress !is SyncDownloadProgress.Idle && progress !is SyncDownloadProgress.Finished) {
                // AnimatedContent compares progress values with equals, so each new progress value
                // replaces this row with a transition. Record data uses ReportDetailsSyncingRow,
                // while analysis uses ReportDetailsProgressRow below.
                ReportDetailsSyncingRow(progress)
            }
        }
        // Analysis download progress gets its own row, so record and analysis downloads can be
        // shown at the same time.
        AnimatedContent(analysisDownloadProgress) { progress ->
            if (progress !is SyncDownloadProgress.Idle && progress !is SyncDownloadProgress.Finished) {
                // The same Idle and Finished filter applies here. If only the analysis is still
                // downloading, this is the only progress row on screen.
                ReportDetailsProgressRow(progress)
            }
        }
        // A null pdfState means no PDF activity, and the row is hidden.
        AnimatedContent(pdfState) { state ->
            if (state != null) {
                // Any non-null state is shown, including Exporting. That same Exporting state also
                // disables the PDF button further down.
                ReportDetailsPdfStateRow(state)
            }
        }
        // The Box lets the scrollbar overlay the grid. It fills the space the Column leaves below
        // whichever status rows are showing.
        Box(modifier = Modifier.fillMaxSize()) {
            // Adaptive(190.dp) fits as many columns as the width allows, so the action buttons sit
            // side by side on wide screens and stack on narrow ones.
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Adaptive(190.dp),
                modifier = Modifier.padding(8.dp),
                state = lazyListState,
                verticalItemSpacing = 8.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each action button is shown only when its callback is passed; a caller that
                // leaves a callback null hides that action instead of showing it disabled.
                if (onToggleLockReportRequest != null) {
                    // The lock toggle's enabled state does not depend on isLockedForMe, so a user
                    // can both take and return the request with this one button.
                    item {
                        // This lookup is scoped to the item, so the item works with its own
                        // StringsRepository rather than the outer one.
                        val stringsRepository = koinInject<StringsRepository>()
                        // While a lock toggle is running the button is disabled and shows a
                        // loading state, so it cannot be tapped twice.
                        ButtonOutline(
                            modifier = Modifier
                                .widthIn(min = 120.dp, max = 170.dp)
                                .height(190.dp),
                            onClick = onToggleLockReportRequest,
                            enabled = !isLockOrUnlockInProgress,
                            isLoading = isLockOrUnlockInProgress,
                            leading = {
                                Icon(
                                    if (isLockedForMe) {
                                        // The icon and its tint follow isLockedForMe, giving a
                                        // visible cue of whether this user holds the request.
                                        SharedIcons.ReportLock
                                    } else {
                                        // When the user does not hold the request, the release
                                        // icon is shown with the neutral tint below.
                                        SharedIcons.ReportRelease
                                    },
                                    null,
                                    modifier = Modifier.size(36.dp).padding(bottom = 0.dp),
                                    tint = if (isLockedForMe) {
                                        // The primary colour marks the locked state: true gives
                                        // the primary tint, false gives onBackground.
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        // The label text swaps as well, using
                                        // buttons_returnToCenter when locked and the lock_exam
                                        // resource otherwise. The two labels come from two string
                                        // sources, the repository and the compiled resources.
                                        MaterialTheme.colorScheme.onBackground
                                    },
                                )
                            },
                            center = {
                                Text(
                                    text = if (isLockedForMe) stringsRepository.buttons_returnToCenter
                                    else stringResource(Res.string.lock_exam),
                                    textAlign = TextAlign.Center,
                                )
                            },
                        )
                    }
                }
                // Cancel also needs this user to hold the lock, on top of the callback being
                // present.
                if (onCancelReportRequest != null) {
                    // Example: with isLockedForMe false, the button is disabled whatever
                    // isCancelInProgress is. With the lock held and a cancel running, it is
                    // disabled and shows the loading state.
                    item {
                        // This item, too, resolves its own StringsRepository inside its scope.
                        val stringsRepository = koinInject<StringsRepository>()
                        // The error tint on the icon sets this action apart visually from the
                        // others. The size constraints match the other buttons so the grid stays
                        // even.
                        ButtonOutline(
                            modifier = Modifier
                                .widthIn(min = 120.dp, max = 170.dp)
                                .height(190.dp),
                            onClick = onCancelReportRequest,
                            enabled = isLockedForMe && !isCancelInProgress,
                            isLoading = isCancelInProgress,
                            leading = {
                                Icon(
                                    SharedIcons.Cancel,
                                    null,
                                    modifier = Modifier.size(36.dp).padding(bottom = 0.dp),
                                    tint = MaterialTheme.colorScheme.error,
                                )
                            },
                            center = {
                                Text(
                                    text = stringsRepository.buttons_cancel,
                                    textAlign = TextAlign.Center,
                                )
                            },
                        )
                    }
                }
                // Send needs the lock and an existing analysis; without hasAnalysis there is
                // nothing to send even when the user holds the request.
                if (onSendReportRequest != null) {
                    // The send button has three conditions, and any one being false disables it.
                    // Example: lock held, hasAnalysis false and nothing sending gives a disabled
                    // button with no loading indicator.
                    item {
                        // This item resolves its own StringsRepository inside its scope.
                        val stringsRepository = koinInject<StringsRepository>()
                        // onSendReportRequest is non-null inside this branch, so it can be passed
                        // straight to onClick.
                        ButtonOutline(
                            modifier = Modifier
                                .widthIn(min = 120.dp, max = 170.dp)
                                .height(190.dp),
                            onClick = onSendReportRequest,
                            enabled = isLockedForMe && hasAnalysis && !isSendingReportInProgress,
                            isLoading = isSendingReportInProgress,
                            leading = {
                                Icon(
                                    SharedIcons.Report,
                                    null,
                                    modifier = Modifier.size(36.dp).padding(bottom = 0.dp),
                                    tint = MaterialTheme.colorScheme.backgroundVariant6,
                                )
                            },
                            center = {
                                Column(
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // The main label sits above a smaller subtitle, both centred
                                    // in the button.
                                    Text(
                                        text = stringsRepository.buttons_send,
                                        textAlign = TextAlign.Center,
                                    )
                                    // The subtitle shares the icon's backgroundVariant6 colour,
                                    // tying the text to the icon.
                                    Text(
                                        text = stringsRepository.ecgAnalysis_reportSendToDoctor,
                                        textAlign = TextAlign.Center,
                                        color = MaterialTheme.colorScheme.backgroundVariant6,
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                }
                            },
                        )
                    }
                }
                // The PDF button has no callback check and always appears, though it may be
                // disabled.
                item {
                    // The PDF item resolves its own StringsRepository inside its scope.
                    val stringsRepository = koinInject<StringsRepository>()
                    // The PDF can be opened only while this user holds the lock, no export is
                    // running and both the record data and the analysis have finished downloading;
                    // any other state leaves the button disabled.
                    val isReportAvailable = isLockedForMe &&
                            pdfState !is EcgReportPdfState.Exporting &&
                            recordDataDownloadProgress == SyncDownloadProgress.Finished &&
                            analysisDownloadProgress == SyncDownloadProgress.Finished
                    // Two separate signals can block this button: an Exporting pdfState, through
                    // isReportAvailable, and isExportingPdfInProgress. Only the second one turns
                    // on the loading state. Example: lock held, pdfState null, both downloads
                    // compare equal to Finished and no export flag gives an enabled button. If the
                    // analysis is still downloading, the button is disabled.
                    ButtonOutline(
                        modifier = Modifier
                            .widthIn(min = 120.dp, max = 170.dp)
                            .height(190.dp),
                        onClick = onOpenReportPdfRequest,
                        enabled = isReportAvailable && !isExportingPdfInProgress,
                        isLoading = isExportingPdfInProgress,
                        leading = {
                            Icon(
                                SharedIcons.PDF,
                                null,
                                modifier = Modifier.size(36.dp).padding(bottom = 0.dp),
                                tint = MaterialTheme.colorScheme.backgroundVariant4,
                            )
                        },
                        center = {
                            Column(
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = stringsRepository.ecgAnalysis_reportDownload,
                                    textAlign = TextAlign.Center,
                                )
                                Text(
                                    text = stringsRepository.ecgAnalysis_reportPdf,
                                    textAlign = TextAlign.Center,
                                    color = MaterialTheme.colorScheme.backgroundVariant4,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                            }
                        },
                    )
                }
                // The urgency card spans the full line so it sits below the buttons and not in a
                // grid column.
                if (isUrgent) {
                    // This item is added only when isUrgent is true, so non-urgent requests get no
                    // empty slot here.
                    item(
                        span = StaggeredGridItemSpan.FullLine,
                    ) {
                        // The urgency card reads both of its texts from this locally resolved
                        // repository.
                        val stringsRepository = koinInject<StringsRepository>()
                        // The top padding sets the card apart from the button row above it.
                        CardOutline(
                            modifier = Modifier.padding(top = 8.dp),
                        ) {
                            // The image and the text column are centred vertically so the icon
                            // lines up with the two-line message.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(8.dp),
                            ) {
                                // The image is loaded by resource path, not through the generated
                                // Res accessors. Its height is capped at 34dp so it stays at text
                                // scale.
                                Image(
                                    painterResource("drawable/ic_emergency.png"),
                                    null,
                                    modifier = Modifier.heightIn(max = 34.dp),
                                )
                                // A fixed 16dp gap separates the icon from the message, the same
                                // as in the cancel status row.
                                Spacer(Modifier.width(16.dp))
                                // The heading and the charge notice stack in this column, with the
                                // heading in the larger titleMedium style.
                                Column {
                                    // This is the urgency heading, shown only inside the isUrgent
                                    // branch.
                                    Text(
                                        stringsRepository.organizationDetails_needReportUrgently,
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    // This notice appears together with the heading and is never
                                    // shown on its own.
                                    Text(
                                        stringsRepository.organizationDetails_telemedicineReportsAreCharged,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }
                    }
                }
                // Patient info, request date and cancel status each take a full line, keeping them
                // in a fixed order under the buttons.
                item(
                    span = StaggeredGridItemSpan.FullLine,
                ) {
                    // organizationName may be null and is passed on unchanged. This view does not
                    // check it.
                    ReportDetailsPatientInfo(organizationName, reportDetailsInfos)
                }
                // The request date row is always added, even when requestDate is null.
                item(
                    span = StaggeredGridItemSpan.FullLine,
                ) {
                    // The padding matches the cancel status row so the full-line text rows line
                    // up.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(start = 8.dp, top = 8.dp),
                    ) {
                        // A null requestDate is passed to the formatter as 0 rather than hiding
                        // the row, so the row always shows some formatted text.
                        Text(
                            stringsRepository.organizationDetails_requestCreatedInFormat(requestDate ?: 0),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
                // Because this item is always present, the grid's last item stays in the same
                // place whether or not the request is canceled.
                item(
                    span = StaggeredGridItemSpan.FullLine,
                ) {
                    // The item is always added, but it has content only for canceled requests.
                    if (isCanceled) {
                        // The lookup happens only inside the canceled branch, so active requests
                        // skip it.
                        val stringsRepository = koinInject<StringsRepository>()
                        // The icon-and-text layout mirrors the cancel button, reusing the same
                        // icon and error tint.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(start = 8.dp, top = 8.dp),
                        ) {
                            // The error tint here matches the cancel button, so both use the same
                            // cancel styling.
                            Icon(
                                SharedIcons.Cancel,
                                null,
                                modifier = Modifier.size(36.dp).padding(bottom = 0.dp),
                                tint = MaterialTheme.colorScheme.error,
                            )
                            // The 16dp gap matches the urgency card's spacing.
                            Spacer(Modifier.width(16.dp))
                            // cancelReason is nullable and matched by value. A null reason, or any
                            // reason not listed, falls through to the literal text, and this can
                            // happen while isCanceled is true.
                            Text(
                                when (cancelReason) {
                                    // REJECTED maps to the organizationDetails_rejected text.
                                    TelemedicineReportRequestCancelReason.REJECTED ->
                                        stringsRepository.organizationDetails_rejected
                                    // A cancel by the patient gets its own message, separate from
                                    // a rejection.
                                    TelemedicineReportRequestCancelReason.CANCELED_BY_PATIENT ->
                                        stringsRepository.organizationDetails_canceledByPatient
                                    // A cancel by the doctor is the last reason handled
                                    // explicitly, before the fallback.
                                    TelemedicineReportRequestCancelReason.CANCELED_BY_DOCTOR ->
                                        stringsRepository.organizationDetails_canceledByDoctor
                                    else -> "Unknown"
                                }
                            )
                        }
                    }
                }
            }
            // The scrollbar shares the grid's state through the adapter and is aligned to the
            // right edge of the Box, over the grid.
            InpScrollbarView(
                scrollbarAdapter, modifier = Modifier.align(Alignment.CenterEnd), alwaysVisible = true
            )
        }
    }
}
