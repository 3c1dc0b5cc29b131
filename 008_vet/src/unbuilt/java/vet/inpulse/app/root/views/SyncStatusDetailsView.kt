/*
 * Shows a detail screen that lists each step of a cloud sync and its current status.
 * SyncStatusDetailsView lays out a top bar with a back action above a scrollable list built from
 * syncProgress.steps, with a scrollbar drawn over the list. Each entry is drawn by
 * SyncStepItemView, which takes its label from the SyncStepType.title extension and picks a
 * spinner, check or error icon from the SyncStep variant. The list and the scrollbar share one
 * LazyListState, so the scrollbar follows the list's scroll position.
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.static_data
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.veterinarian_text
import zalnenex.app.generated.resources.patient_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.anesthetic_record
import zalnenex.app.generated.resources.nibp_record
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.ecg_report
import zalnenex.app.generated.resources.drug_infusion
import zalnenex.app.generated.resources.monitor_event
import zalnenex.app.generated.resources.nibp_result
import zalnenex.app.generated.resources.stream_data_consistency
import zalnenex.app.generated.resources.stream_data_headers
import zalnenex.app.generated.resources.stream_data
import zalnenex.app.generated.resources.record_data
import zalnenex.app.generated.resources.ecg_remote_report_request
import zalnenex.app.generated.resources.phrase_bank
import zalnenex.app.generated.resources.ecg_report_analysis
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

/**
 * The screen keeps no data of its own: the caller supplies syncProgress and handles navigation
 * through onBackRequest, which the back button invokes on click.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncStatusDetailsView(
    modifier: Modifier,
    syncProgress: SyncProgress,
    onBackRequest: () -> Unit,
) {
    // Remembered state keeps the scroll position across recompositions as progress updates arrive.
    // The same instance must reach both the adapter and the LazyColumn, or the scrollbar would not
    // reflect what the list shows.
    val lazyListState = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TopAppBar(
            title = { },
            navigationIcon = {
                IconButton(onClick = onBackRequest) {

                }
            }
        )

        // weight(1f) gives this Box all the height left below the app bar, so the list scrolls
        // inside it rather than stretching the Column.
        Box(modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {

                }

                // Adds one row per step in list order; an empty steps list produces no step rows.
                items(syncProgress.steps) { item ->
                    SyncStepItemView(modifier = Modifier, syncStep = item)
                }
            }

            // It is declared after the LazyColumn inside the Box, so it draws on top of the list,
            // centred vertically against the right edge.
            InpScrollbarView(
                adapter = scrollbarAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true,
            )
        }
    }
}

val SyncStepType.title: String
    @Composable
    get() = stringResource(
        when(this) {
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

@Composable
fun SyncStepItemView(
    modifier: Modifier,
    syncStep: SyncStep,
) {
    // Running and Completed steps share the primary colour; only Failed uses the error colour.
    // This when has no else branch either, so every SyncStep subtype must be listed.
    val contentColor = when(syncStep) {
        is SyncStep.Running,
        is SyncStep.Completed -> MaterialTheme.colorScheme.primary
        is SyncStep.Failed -> MaterialTheme.colorScheme.error
    }

    // The spinner and both icons use this one size, so the row keeps the same height when the
    // status indicator changes.
    val iconSize = 18.dp

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = syncStep.type.title,
                style = MaterialTheme.typography.bodyMedium
            )

            // The content is animated whenever a new syncStep is not equal to the previous one.
            // The branch switches on the lambda's own state rather than on syncStep, so outgoing
            // content keeps drawing its old variant during the transition. contentColor, however,
            // is computed from the newest step, so the outgoing indicator is tinted with the new
            // colour.
            AnimatedContent(
                targetState = syncStep,
            ) {
                when(it) {
                    is SyncStep.Running -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(iconSize),
                            color = contentColor,
                        )
                    }
                    is SyncStep.Completed -> {
                        // contentDescription is null, so accessibility services treat the icon as
                        // decorative and rely on the step title text beside it.
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(iconSize),
                            tint = contentColor,
                        )
                    }
                    is SyncStep.Failed -> {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = null,
                            modifier = Modifier.size(iconSize),
                            tint = contentColor,
                        )
                    }
                }
            }
        }

        AnimatedContent(
            targetState = syncStep,
        ) {

        }
    }
}
