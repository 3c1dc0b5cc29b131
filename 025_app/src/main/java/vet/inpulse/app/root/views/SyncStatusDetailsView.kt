/*
 * Renders a details screen for a cloud sync: a top bar with a back button, an optional header that
 * sums up the overall SyncProgress, and a scrollable list with one row per SyncStep.
 * SyncStatusDetailsView keeps only scroll state and draws everything else from the syncProgress
 * snapshot its caller passes in, so a new snapshot updates the screen on recomposition. Each step
 * row is drawn by SyncStepItemView, which maps the step's state to a colour, an animated status
 * icon and, for failures, an error line. The SyncStepType.title extension turns each step type
 * into a localized label and can only be read during composition, because it resolves string
 * resources.
 */
package vet.inpulse.app.root.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.sync_details
import zalnenex.app.generated.resources.synced
import zalnenex.app.generated.resources.anesthetic_record
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.drug_infusion
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.ecg_remote_report_request
import zalnenex.app.generated.resources.ecg_report
import zalnenex.app.generated.resources.ecg_report_analysis
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.monitor_event
import zalnenex.app.generated.resources.nibp_record
import zalnenex.app.generated.resources.nibp_result
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_text
import zalnenex.app.generated.resources.phrase_bank
import zalnenex.app.generated.resources.record_data
import zalnenex.app.generated.resources.static_data
import zalnenex.app.generated.resources.stream_data
import zalnenex.app.generated.resources.stream_data_consistency
import zalnenex.app.generated.resources.stream_data_headers
import zalnenex.app.generated.resources.unauthorized_access
import zalnenex.app.generated.resources.unknown_error
import zalnenex.app.generated.resources.veterinarian_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.cloudSync.impl.SyncErrorCause

/**
 * Both the header and the rows come from the same syncProgress value, so they always reflect one
 * snapshot; onBackRequest is only called from the top bar's navigation button.
 */
@Composable
fun SyncStatusDetailsView(
    modifier: Modifier,
    syncProgress: SyncProgress,
    onBackRequest: () -> Unit
) {
    // The list state is remembered across recompositions, so the scroll position survives progress
    // updates. The same instance must also go to the scrollbar adapter below and to the
    // LazyColumn, or the scrollbar would track a different list.
    val scrollState = androidx.compose.foundation.lazy.rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(scrollState)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = { Text(text = stringResource(Res.string.sync_details)) },
            navigationIcon = {
                IconButton(onClick = onBackRequest) {
                    Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
                }
            }
        )

        // weight(1f) gives this Box all the height the Column has left after the top bar, so the
        // fillMaxSize LazyColumn inside gets bounded height and scrolls within it.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = scrollState,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A single header item comes before the step rows. Only Completed and Failed put
                // content in it; the other states leave it empty.
                item {
                    when (syncProgress) {
                        is SyncProgress.Completed ->
                            Text(
                                text = stringResource(Res.string.synced),
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                            )

                        is SyncProgress.Failed -> {
                            // NETWORK and UNAUTHORIZED each have their own message, and any other
                            // cause falls through to the generic unknown-error text.
                            val msg = when (syncProgress.cause) {
                                SyncErrorCause.NETWORK -> stringResource(Res.string.check_your_internet_connection)
                                SyncErrorCause.UNAUTHORIZED -> stringResource(Res.string.unauthorized_access)
                                else -> stringResource(Res.string.unknown_error)
                            }
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The bold summary is shown for every failure, whatever the cause.
                                Text(
                                    text = msg,
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                                    fontWeight = FontWeight.Bold
                                )
                                HorizontalDivider()
                                // The raw exception text appears under the divider only when both
                                // the exception and its message are non-null; otherwise the
                                // summary and the divider stand alone.
                                syncProgress.ex?.message?.let { exceptionMessage ->
                                    Text(
                                        text = exceptionMessage,
                                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                                    )
                                }
                            }
                        }

                        // These states add no header text, so the step rows alone show their
                        // progress.
                        SyncProgress.Idle,
                        is SyncProgress.Interrupted,
                        is SyncProgress.Running -> Unit
                    }
                }

                // One row per entry in syncProgress.steps, in list order; with no key given, rows
                // are matched by position. An empty steps list leaves only the header item.
                items(syncProgress.steps) { step ->
                    SyncStepItemView(
                        modifier = Modifier,
                        syncStep = step
                    )
                }
            }

            // Drawn in the same Box as the list and aligned to the centre of the right edge, so it
            // overlays the list instead of taking width from it.
            InpScrollbarView(
                adapter = rememberAdapterScroll,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }
    }
}

/*******
 * SYNC STEPS *
 ********/

@Composable
fun SyncStepItemView(
    modifier: Modifier,
    syncStep: SyncStep
) {
    // Running and Completed share the primary colour and only Failed uses the error colour; the
    // value tints both the spinner and the icons below.
    val contentColor = when (syncStep) {
        is SyncStep.Running,
        is SyncStep.Completed ->
            MaterialTheme.colorScheme.primary

        is SyncStep.Failed ->
            MaterialTheme.colorScheme.error
    }
    // One size for the spinner and both icons, so swapping between them keeps the same footprint
    // in the row.
    val iconSize = 18.dp
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label comes from the SyncStepType.title extension at the end of this document,
            // so it follows the current locale.
            Text(
                text = syncStep.type.title,
                style = MaterialTheme.typography.bodyMedium
            )
            // A transition starts whenever syncStep stops being equal to the previous target. The
            // content chooses a spinner for Running, a check for Completed and an error icon for
            // Failed.
            AnimatedContent(targetState = syncStep) {
                when (syncStep) {
                    is SyncStep.Running ->
                        CircularProgressIndicator(
                            modifier = Modifier.size(iconSize),
                            color = contentColor
                        )

                    is SyncStep.Completed ->
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(iconSize),
                            tint = contentColor
                        )

                    is SyncStep.Failed ->
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = null,
                            modifier = Modifier.size(iconSize),
                            tint = contentColor
                        )
                }

            }
        }
        // Animates the optional error line under the title row. Running and Completed emit
        // nothing. Failed emits text only when its error and that error's message are both
        // non-null, so the line is absent otherwise.
        AnimatedContent(targetState = syncStep) { step: SyncStep ->
            when (step) {
                is SyncStep.Running ->
                    Unit

                is SyncStep.Completed ->
                    Unit

                is SyncStep.Failed ->
                    step.error?.message?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
            }
        }
    }
}

val SyncStepType.title: String
    @Composable
    get() = stringResource(
        when (this) {
            // Resource keys do not follow a single rule from constant names: some match the name
            // exactly, while others add a _text suffix.
            SyncStepType.STATIC_DATA -> Res.string.static_data
            SyncStepType.ESTABLISHMENT -> Res.string.establishment_text
            SyncStepType.VETERINARIAN -> Res.string.veterinarian_text
            SyncStepType.PATIENT -> Res.string.patient_text
            SyncStepType.OWNER -> Res.string.owner_text

            SyncStepType.ANESTHETIC_RECORD -> Res.string.anesthetic_record
            SyncStepType.NIBP_RECORD -> Res.string.nibp_record
            SyncStepType.ECG_RECORD -> Res.string.ecg_record
            SyncStepType.ECG_REPORT -> Res.string.ecg_report
            SyncStepType.DRUG_INFUSION -> Res.string.drug_infusion
            SyncStepType.MONITOR_EVENT -> Res.string.monitor_event
            SyncStepType.NIBP_RESULT -> Res.string.nibp_result

            // The three stream-data steps each get their own label, so their rows can be told
            // apart in the list.
            SyncStepType.STREAM_DATA_CONSISTENCY -> Res.string.stream_data_consistency
            SyncStepType.STREAM_DATA_HEADERS -> Res.string.stream_data_headers
            SyncStepType.STREAM_DATA -> Res.string.stream_data

            SyncStepType.RECORD_DATA -> Res.string.record_data

            // This constant maps to the ecg_remote_report_request key, whose name has a word that
            // the constant lacks.
            SyncStepType.ECG_REPORT_REQUEST -> Res.string.ecg_remote_report_request
            SyncStepType.PHRASE_BANK -> Res.string.phrase_bank
            SyncStepType.ECG_REPORT_ANALYSIS -> Res.string.ecg_report_analysis
        }
    )
