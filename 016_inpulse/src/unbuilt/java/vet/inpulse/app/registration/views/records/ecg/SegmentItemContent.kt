/*
 * Returns a lazy-list item lambda that draws one row per ECG segment index. Every row after the
 * first gets a divider above it. Each row's click handler is remembered per state and index, and
 * selects every lead present in that segment's waveform data while recording the segment as
 * selected.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vet.inpulse.app.registration.viewModels.records.ecg.EcgDataForExportState
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.WaveformMetadata
import vet.inpulse.core.models.repository.StringsRepository

/** Row content for one ECG segment; selecting it picks the segment and all of its leads. */
internal fun SegmentItemContent(
    items: List<WaveformMetadata>,
    stringsRepository: StringsRepository,
    state: EcgDataForExportState,
    selectedLeadsState: MutableState<Set<EcgLead>>,
    selectedSegmentIndexState: MutableState<Int>,
) : (@Composable LazyItemScope.(Int) -> Unit) = { index: Int ->
    val item = items[index]

    if (index > 0) {
        HorizontalDivider()
    }
    val onClick = remember(state, index) {
        {
            // The click requires state to be Loaded when it runs, since the cast throws otherwise;
            // the leads are the keys of this segment's waveform map.
            val leads = (state as EcgDataForExportState.Loaded).data.waveformsData[index].keys.toSet()
            selectedLeadsState.value = leads
            selectedSegmentIndexState.value = index
        }
    }
    SegmentRowView(index, item, stringsRepository, onClick)
}
