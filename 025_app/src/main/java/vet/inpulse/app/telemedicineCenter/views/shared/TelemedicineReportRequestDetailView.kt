/*
 * Renders the detail screen for a telemedicine report request. Two download-progress views and a
 * PDF-state view sit at the top, and a scrolling staggered grid fills the rest of the space. The
 * grid starts with action buttons. Each button appears only when the caller passes its callback,
 * and most are enabled only while `isLockedForMe` is true. Full-width rows follow for urgency,
 * organization details, request date and cancellation status. All screen state comes in through
 * parameters. The view itself keeps only the grid scroll state, which it shares with the overlaid
 * scrollbar, and two flags it derives for the export button.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.HighlightOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import zalnenex.app.generated.resources.open_chat_text_button
import zalnenex.app.generated.resources.organization_text
import zalnenex.app.generated.resources.other_reason
import zalnenex.app.generated.resources.request_date
import zalnenex.app.generated.resources.send_report
import zalnenex.app.generated.resources.unlock_exam
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.registration.views.shared.ReportDetailsView
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.views.EcgAnalysisPdfStateView
import vet.inpulse.app.shared.views.InpElevatedButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.StreamDownloadProgressView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberStaggeredGridScrollAdapter
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Stateless entry point: the caller supplies every flag and progress value and recomposes this
 * view when they change. The four `is...InProgress` flags default to false and only swap a
 * button's icon for a spinner. The four nullable callbacks default to null, which removes that
 * button from the grid entirely. `onOpenReportPdfRequest` is required, so the export button is
 * always present.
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
    canExportPdf: Boolean,
    recordDataDownloadProgress: SyncDownloadProgress,
    analysisDownloadProgress: SyncDownloadProgress,
    pdfState: EcgReportPdfState?,
    onOpenReportPdfRequest: () -> Unit,
    onSendReportRequest: (() -> Unit)? = null,
    onToggleLockReportRequest: (() -> Unit)? = null,
    onCancelReportRequest: (() -> Unit)? = null,
    onOpenChatRequest: (() -> Unit)? = null,
) {

    // `koinInject` resolves the repository from the Koin container. It is used only to format
    // `requestDate` in the date row further down.
    val stringsRepository = koinInject<StringsRepository>()
    // One grid state is created and remembered across recompositions. It is given both to the grid
    // and to the scroll adapter, so the scrollbar reflects the grid's actual scroll position.
    val lazyListState = rememberLazyStaggeredGridState()
    // The adapter reads the same `lazyListState` passed to the grid. Creating it from a different
    // state would leave the scrollbar out of sync with the content.
    val scrollAdapter = inpRememberStaggeredGridScrollAdapter(lazyListState)

    // The progress and PDF views are placed in this Column above the scrolling Box, so they stay
    // visible while the grid scrolls.
    Column(
        modifier = modifier,
    ) {

        // Record-data and analysis downloads each get their own progress view, stacked in this
        // order. The same two progress values also feed `isDownloading` below.
        StreamDownloadProgressView(recordDataDownloadProgress)
        StreamDownloadProgressView(analysisDownloadProgress, false)

        // `pdfState` may be null and is passed through unchanged. The export button reads it again
        // to derive `isGeneratingPdf`.
        EcgAnalysisPdfStateView(pdfState)

        // The Box fills the remaining height and lets the scrollbar be drawn on top of the grid,
        // aligned to the right edge.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {

            // Adaptive columns fit as many cells of at least 190dp as the width allows. For
            // example, a 600dp-wide grid loses 16dp to the 8dp padding on each side, leaving
            // 584dp. Then (584 + 8) / (190 + 8) gives 2 columns of 288dp each. At 400dp wide, the
            // same formula gives 1 column.
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Adaptive(190.dp),
                modifier = Modifier.padding(8.dp),
                state = lazyListState,
                verticalItemSpacing = 8.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {

                // The lock toggle exists only when a toggle callback is given. Its label and icon
                // both follow `isLockedForMe`, so they always describe the action the next tap
                // will perform.
                if (onToggleLockReportRequest != null) {

                    item {
                        InpElevatedButton(
                            modifier = Modifier.fillMaxWidth(),
                            label = if (isLockedForMe)
                                stringResource(Res.string.unlock_exam) else
                                stringResource(Res.string.lock_exam),
                            leadingIcon = {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {

                                    // While a lock or unlock call is running, an 18dp spinner
                                    // replaces the icon. The button itself stays enabled, because
                                    // no `enabled` argument is passed.
                                    if (isLockOrUnlockInProgress) {

                                        CircularProgressIndicator(
                                            modifier = Modifier
                                                .size(18.dp)
                                        )

                                    } else {

                                        // `AnimatedContent` keyed on the lock flag animates the
                                        // switch between the closed-lock and open-lock icons
                                        // whenever `isLockedForMe` flips.
                                        AnimatedContent(isLockedForMe) { isLocked ->
                                            if (isLocked) {
                                                Icon(
                                                    imageVector = Icons.Default.Lock,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(18.dp)
                                                )
                                            } else {
                                                Icon(
                                                    imageVector = Icons.Default.LockOpen,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(18.dp)
                                                )
                                            }
                                        }
                                    }
                                }
                            },
                            onClick = onToggleLockReportRequest
                        )
                    }
                }

                // The chat button has no `enabled` condition, so it is usable whenever its
                // callback is provided, whether or not the request is locked.
                if (onOpenChatRequest != null) {

                    item {
                        InpElevatedButton(
                            modifier = Modifier.fillMaxWidth(),
                            label = stringResource(Res.string.open_chat_text_button),
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Default.Chat,
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp)
                                )
                            },
                            onClick = onOpenChatRequest
                        )
                    }
                }

                if (onCancelReportRequest != null) {

                    item {
                        // Cancelling requires the request to be locked for the current user;
                        // otherwise the button is shown but disabled. The spinner is controlled
                        // separately by `isCancelInProgress`.
                        InpElevatedButton(
                            modifier = Modifier.fillMaxWidth(),
                            label = stringResource(Res.string.cancel_exam),
                            enabled = isLockedForMe,
                            leadingIcon = {
                                AnimatedContent(isCancelInProgress) { isInProgress ->

                                    if (isInProgress) {

                                        CircularProgressIndicator(
                                            modifier = Modifier
                                                .size(18.dp)
                                        )

                                    } else {

                                        Icon(
                                            imageVector = Icons.Default.Block,
                                            contentDescription = null,
                                            modifier = Modifier.size(24.dp)
                                        )
                                    }
                                }
                            },
                            onClick = onCancelReportRequest
                        )
                    }
                }

                if (onSendReportRequest != null) {

                    item {
                        // Sending is enabled only when both conditions hold: the request is locked
                        // for this user and `hasAnalysis` is true. For example, locked with no
                        // analysis leaves the button disabled.
                        InpElevatedButton(
                            modifier = Modifier.fillMaxWidth(),
                            label = stringResource(Res.string.send_report),
                            enabled = isLockedForMe && hasAnalysis,
                            leadingIcon = {
                                AnimatedContent(isSendingReportInProgress) { isInProgress ->

                                    if (isInProgress) {

                                        CircularProgressIndicator(
                                            modifier = Modifier
                                                .size(18.dp)
                                        )

                                    } else {

                                        Icon(
                                            imageVector = Icons.AutoMirrored.Filled.Send,
                                            contentDescription = null,
                                            modifier = Modifier.size(24.dp)
                                        )
                                    }
                                }
                            },
                            onClick = onSendReportRequest
                        )
                    }
                }

                // The export item has no null check, so it is always the last action button in the
                // grid.
                item {

                    // `remember` keyed on `pdfState` rebuilds this derived flag whenever a new
                    // state object arrives. The flag is true only for the `Generating` variant; a
                    // null state counts as not generating.
                    val isGeneratingPdf by remember(pdfState) {
                        derivedStateOf { pdfState is EcgReportPdfState.Generating }
                    }
                    // The flag is true if either download is in its `Downloading` or `Preparing`
                    // state. Any other state of both progress values counts as idle. Both values
                    // are keys, so a change to either one rebuilds the flag.
                    val isDownloading by remember(recordDataDownloadProgress, analysisDownloadProgress) {
                        derivedStateOf {
                            recordDataDownloadProgress is SyncDownloadProgress.Downloading ||
                                recordDataDownloadProgress is SyncDownloadProgress.Preparing ||
                                analysisDownloadProgress is SyncDownloadProgress.Downloading ||
                                analysisDownloadProgress is SyncDownloadProgress.Preparing
                        }
                    }

                    // All four conditions must hold for the button to be enabled. For example, if
                    // the request is locked and `canExportPdf` is true, but the analysis download
                    // is `Preparing`, the button stays disabled until that download leaves the
                    // `Preparing` and `Downloading` states.
                    InpElevatedButton(
                        modifier = Modifier.fillMaxWidth(),
                        label = stringResource(Res.string.export_pdf_icon_description),
                        enabled = isLockedForMe && canExportPdf && !isDownloading && !isGeneratingPdf,
                        leadingIcon = {
                            AnimatedContent(isExportingPdfInProgress) { isInProgress ->

                                if (isInProgress) {

                                    CircularProgressIndicator(
                                        modifier = Modifier
                                            .size(18.dp)
                                    )

                                } else {

                                    Icon(
                                        imageVector = Icons.Default.PictureAsPdf,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(24.dp)
                                    )
                                }
                            }
                        },
                        onClick = onOpenReportPdfRequest
                    )
                }

                // The urgent banner spans every column via `FullLine`. This keeps it on its own
                // row after the buttons, however many columns the adaptive layout produces.
                if (isUrgent) {

                    item(span = StaggeredGridItemSpan.FullLine) {
                        UrgentTelemedicineReportRequestView(
                            modifier = Modifier,
                            shape = MaterialTheme.shapes.large
                        )
                    }
                }

                // The remaining items also span the full line, so on wide screens only the action
                // buttons are laid out side by side.
                item(span = StaggeredGridItemSpan.FullLine) {

                    ReportDetailsView(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        label = stringResource(Res.string.organization_text),
                        name = organizationName.orEmpty(),
                        infos = reportDetailsInfos,
                        iconsSize = 24.dp,
                    )
                }

                // The request date row pairs a scheduled-send icon with a label and the formatted
                // date, with 4dp between each element.
                item(span = StaggeredGridItemSpan.FullLine) {

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ScheduleSend,
                            contentDescription = null,
                            modifier = Modifier
                                .size(24.dp),
                        )

                        // The colon is appended in code, not included in the string resource, so
                        // translations supply only the label word.
                        Text(
                            text = stringResource(Res.string.request_date) + ":",
                            style = MaterialTheme.typography.bodyMedium,
                        )

                        // The nullable timestamp is passed straight to the repository, and its
                        // formatting decides what a null date displays.
                        Text(
                            text = stringsRepository.getDateAtTime(requestDate),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // This item is emitted even when the request is not canceled. In that case the
                // Column has no children and the item renders empty.
                item(span = StaggeredGridItemSpan.FullLine) {

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {

                        if (isCanceled) {

                            // Because this `when` is used as an expression, it must cover null and
                            // every constant of the enum. Adding a new cancel reason will fail
                            // compilation here until it is mapped. A null or `UNKNOWN` reason
                            // produces empty text, but the reason line is still laid out.
                            val cancelReasonText = when (cancelReason) {
                                null,
                                TelemedicineReportRequestCancelReason.UNKNOWN -> ""

                                TelemedicineReportRequestCancelReason.BAD_QUALITY -> stringResource(Res.string.bad_quality)
                                TelemedicineReportRequestCancelReason.CANCELED_BY_REQUESTOR -> stringResource(Res.string.canceled_by_requestor)
                                TelemedicineReportRequestCancelReason.OTHER_REASON -> stringResource(Res.string.other_reason)
                            }

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {

                                // The icon and the label both use the theme's error color, marking
                                // the canceled state in red tones.
                                Icon(
                                    imageVector = Icons.Default.HighlightOff,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(24.dp),
                                    tint = MaterialTheme.colorScheme.error,
                                )

                                // The canceled label is limited to one line and ends with an
                                // ellipsis, so a long translation cannot push the layout taller.
                                Text(
                                    text = stringResource(Res.string.canceled_text),
                                    color = MaterialTheme.colorScheme.error,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }

                            // The 28dp start padding equals the 24dp icon plus the 4dp row
                            // spacing. This lines the reason text up under the "canceled" label
                            // instead of under the icon.
                            Text(
                                modifier = Modifier.padding(start = 28.dp),
                                text = cancelReasonText,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }

            // The scrollbar is a sibling of the grid inside the Box and is aligned to its
            // center-right edge. It is drawn over the grid's right padding and driven by the
            // shared scroll adapter.
            InpScrollbarView(
                adapter = scrollAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }
    }
}
