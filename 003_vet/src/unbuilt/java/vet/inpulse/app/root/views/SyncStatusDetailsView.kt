/*
 * Renders the details screen for a cloud sync: a top bar with a back button, an optional summary
 * of the overall outcome, and one row per sync step, all in a scrollable list with an
 * always-visible scrollbar. SyncStatusDetailsView draws whatever SyncProgress snapshot the caller
 * passes and recomposes when it changes; its only state is the list scroll position, which it
 * shares with the scrollbar through an adapter. Each step row comes from SyncStepItemView, which
 * picks colour, indicator and error line from the step's subtype. Row labels come from the
 * SyncStepType.title extension, which maps each step type to a localized string resource.
 */
package vet.inpulse.app.root.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
 * The caller owns the progress value and navigation, so the back button only invokes
 * onBackRequest, and the given modifier sizes the outer column.
 */
@Composable
fun SyncStatusDetailsView(
    modifier: Modifier,
    syncProgress: SyncProgress,
    onBackRequest: () -> Unit
) {
    // Remembered so the scroll position survives recompositions caused by progress updates; the
    // scrollbar adapter below reads this same state, which keeps the bar in step with the list.
    val lazyListState = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = { Text(text = "Sincronização") },
            navigationIcon = {
                IconButton(
                    onClick = onBackRequest,
                    content = {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = null
                        )
                    }
                )
            }
        )

        // weight(1f) gives the list all the height left under the app bar, so long step lists
        // scroll inside it; the scrollbar is stacked over the list in the same Box.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(
                Modifier.fillMaxSize(),
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A single leading item holds the overall outcome, so the summary scrolls away
                // together with the steps.
                item {
                    when (syncProgress) {
                        is SyncProgress.Completed -> {
                            Text("Sincroniza\u00e7\u00e3o concluida")
                        }
                        is SyncProgress.Failed -> {
                            Column(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The failure cause picks the headline: NETWORK and UNAUTHORIZED
                                // have their own messages, and every other cause falls back to the
                                // generic unknown-error text.
                                Text(
                                    text = when (syncProgress.cause) {
                                        SyncErrorCause.NETWORK -> stringResource(Res.string.check_your_internet_connection)
                                        SyncErrorCause.UNAUTHORIZED -> stringResource(Res.string.unauthorized_access)
                                        else -> stringResource(Res.string.unknown_error)
                                    },
                                    fontWeight = FontWeight.Bold
                                )

                                HorizontalDivider()

                                // Shown only when ex and its message are both non-null; otherwise
                                // the summary ends at the divider.
                                syncProgress
                                    .ex
                                    ?.message
                                    ?.let { Text(it) }
                            }
                        }
                        // These states get no summary, so the first item is empty, but the step
                        // rows below still render whatever steps they carry.
                        SyncProgress.Idle,
                        is SyncProgress.Interrupted,
                        is SyncProgress.Running -> Unit
                    }
                }

                // One row per step, in the order syncProgress.steps supplies them; an empty list
                // leaves only the summary item.
                items(syncProgress.steps) { step ->
                    SyncStepItemView(Modifier, step)
                }
            }

            // CenterEnd pins the bar to the right edge of the Box, over the list, and
            // alwaysVisible keeps it drawn while the list is not being scrolled.
            InpScrollbarView(
                adapter = scrollbarAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                alwaysVisible = true
            )
        }
    }
}

/**
 * Draws one step as a title with a status indicator beside it, plus an error line beneath it for
 * failed steps.
 */
@Composable
fun SyncStepItemView(
    modifier: Modifier,
    syncStep: SyncStep,
) {
    // Running and Completed share the primary colour, so only the indicator shape tells them
    // apart; Failed uses the theme's error colour. This when is exhaustive over the three SyncStep
    // subtypes, so a new subtype stops compilation until it gets a colour.
    val contentColor = when (syncStep) {
        is SyncStep.Completed,
        is SyncStep.Running -> MaterialTheme.colorScheme.primary

        is SyncStep.Failed -> MaterialTheme.colorScheme.error
    }
    // The check, error icon and spinner all use this size, so the row height does not change when
    // the indicator changes.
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
            Text(
                text = syncStep.type.title,
                style = MaterialTheme.typography.bodyMedium
            )

            // Keyed on the step value, so when a new step value arrives for this row the switch
            // between spinner, check and error icon is animated.
            AnimatedContent(syncStep) {
                when (syncStep) {
                    is SyncStep.Completed -> {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(iconSize),
                            tint = contentColor,
                        )
                    }

                    is SyncStep.Failed -> {
                        Icon(
                            Icons.Default.Error,
                            contentDescription = null,
                            modifier = Modifier.size(iconSize),
                            tint = contentColor,
                        )
                    }

                    is SyncStep.Running -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(iconSize),
                            color = contentColor
                        )
                    }
                }
            }
        }

        // A failed step gains a line with the generic unknown-error text below its row, and that
        // line is animated in and out as the step value changes; other subtypes render nothing
        // here.
        AnimatedContent(syncStep) {
            if (it is SyncStep.Failed) {
                Text(
                    text = stringResource(Res.string.unknown_error),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

val SyncStepType.title: String
    @Composable
    get() = stringResource(
        when (this) {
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
            SyncStepType.STREAM_DATA_CONSISTENCY -> Res.string.stream_data_consistency
            SyncStepType.STREAM_DATA_HEADERS -> Res.string.stream_data_headers
            SyncStepType.STREAM_DATA -> Res.string.stream_data
            SyncStepType.RECORD_DATA -> Res.string.record_data
            SyncStepType.ECG_REPORT_REQUEST -> Res.string.ecg_remote_report_request
            SyncStepType.PHRASE_BANK -> Res.string.phrase_bank
            SyncStepType.ECG_REPORT_ANALYSIS -> Res.string.ecg_report_analysis
        }
    )
