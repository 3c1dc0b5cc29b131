/*
 * Shows a two-step dialog for exporting ECG data: first the user picks one recorded segment, then
 * chooses the leads to export from it. Which step is shown is decided only by the remembered
 * selected segment index: null shows the segment list, and a number shows the lead picker. Segment
 * rows come from the loaded state's waveform metadata, and each row formats its own start time and
 * duration. Confirming passes the zero-based segment index and the chosen lead set to the caller,
 * while dismissing or going back only changes local state.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_segment_duration
import zalnenex.app.generated.resources.ecg_segment_label
import zalnenex.app.generated.resources.ecg_segment_start
import zalnenex.app.generated.resources.ecg_segment_unknown_time
import zalnenex.app.generated.resources.select_ecg_segment
import zalnenex.app.generated.resources.select_leads_for_export
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.viewModels.records.ecg.EcgDataForExportState
import vet.inpulse.app.shared.views.LeadFields
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.WaveformMetadata
import vet.inpulse.core.models.repository.StringsRepository
import kotlin.math.roundToInt

/**
 * Dialog that lets the user select which ECG segment to export, listing each
 * segment with its start time and duration.
 * After a segment is selected, [LeadFields] is shown so the user can choose
 * which leads to export.
 */
@Composable
fun EcgSegmentSelectDialog(
    state: EcgDataForExportState,
    onDismiss: () -> Unit,
    onExportConfirmed: (Int, Set<EcgLead>) -> Unit,
) {
    val stringsRepository: StringsRepository = koinInject()
    // Both selections live only in this composition; going back to the list resets the index but
    // keeps the chosen leads, so they are still ticked if another segment is picked.
    var selectedSegmentIndex by remember { mutableStateOf<Int?>(null) }
    var selectedLeads by remember { mutableStateOf<Set<EcgLead>>(emptySet()) }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp,
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                // A delegated var cannot be smart-cast, so the index is copied into a local val to
                // be used as a non-null Int in the else branch below.
                val idx = selectedSegmentIndex
                if (idx == null) {
                    Text(
                        text = stringResource(Res.string.select_ecg_segment),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(bottom = 16.dp),
                    )

                    // Any state other than Loading or Loaded shows only the title and the bottom
                    // row.
                    when (state) {
                        is EcgDataForExportState.Loading -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 24.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(40.dp))
                            }
                        }

                        is EcgDataForExportState.Loaded -> {
                            val segments = state.data.waveformsMetadata
                            // A weight without fill lets the list take no more than the space
                            // left, so a long list scrolls while the bottom row stays on screen.
                            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
                                // The index given to each row is the position in
                                // waveformsMetadata, and it is the same value later passed to
                                // onExportConfirmed.
                                itemsIndexed(segments) { index, metadata ->
                                    SegmentRowView(
                                        index = index,
                                        metadata = metadata,
                                        stringsRepository = stringsRepository,
                                        onClick = { selectedSegmentIndex = index },
                                    )
                                }
                            }
                        }

                        else -> {}
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(onDismiss) {}
                    }
                } else {
                    // Step 2: selected segment - choose leads
                    val loadedState = state as? EcgDataForExportState.Loaded
                    Text(
                        text = stringResource(Res.string.select_leads_for_export),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(bottom = 16.dp),
                    )
                    // The lead choices need the loaded data's ECG data type, so they are drawn
                    // only while the state is Loaded.
                    if (loadedState != null) {
                        LeadFields(
                            ecgDataType = loadedState.data.ecgDataType,
                            selectedLeads = selectedLeads,
                            isOnDialog = true,
                            onSelectedLeadsChanged = { selectedLeads = it },
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        // Returns to the segment list by clearing the index; the lead set is left
                        // as it is.
                        TextButton(onClick = { selectedSegmentIndex = null }) {}
                        // Export stays disabled until at least one lead is chosen, so the callback
                        // never receives an empty set from this button.
                        Button(
                            onClick = { onExportConfirmed(idx, selectedLeads) },
                            enabled = selectedLeads.isNotEmpty(),
                        ) {
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one clickable segment entry showing a one-based label, its start time or an unknown-time
 * text, and a duration rounded to one decimal place.
 */
@Composable
private fun SegmentRowView(
    index: Int,
    metadata: WaveformMetadata,
    stringsRepository: StringsRepository,
    onClick: () -> Unit,
) {
    // The when has no else branch, so it compiles only while V1 is the only metadata subtype; a
    // new subtype needs its own branch here.
    val (samplingFreq, numSamples, startTime) = when (metadata) {
        is WaveformMetadata.V1 -> Triple(metadata.samplingFrequency, metadata.numSamples, metadata.startTime)
    }
    // The duration is samples divided by frequency, rounded to tenths; for example, 1234 samples
    // at 500 Hz gives 2.468, then 24.68, which rounds to 25, so 2.5 s. A frequency of zero or less
    // gives null instead of dividing by it.
    val durationSeconds = if (samplingFreq > 0) (numSamples / samplingFreq * 10).roundToInt() / 10f else null
    val startLabel = if (startTime == null) {
        stringResource(Res.string.ecg_segment_unknown_time)
    } else {
        // The start time is formatted by the strings repository and then inserted into the
        // start-label resource.
        stringResource(Res.string.ecg_segment_start, stringsRepository.getDateAtTime(startTime))
    }

    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The label adds one to the zero-based index, so the first segment reads as number 1.
            Text(
                text = stringResource(Res.string.ecg_segment_label, index + 1),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = startLabel,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // When the duration could not be worked out, its line is left out entirely rather than
            // shown as empty.
            if (durationSeconds != null) {
                Text(
                    text = stringResource(Res.string.ecg_segment_duration, durationSeconds),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
