/*
 * Composes the chat channel list as a lazy column keyed by channel cid, with a divider after each
 * row and a vertical scrollbar over its right edge. The list and the scrollbar share one
 * LazyListState through a scrollbar adapter, so each follows the other's scrolling. Row state is
 * derived on every composition. Selection comes from comparing cid with selectedChannelId, species
 * and breed come from map lookups, and searchTerm is passed on as the keyword.
 */
package vet.inpulse.app.chat.views

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.telemedicineCenter.data.patientName
import vet.inpulse.chat.client.models.StreamChatChannelItem
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.delete

/**
 * The channels in the given order, one ChannelItemView each. Species and breed are looked up by the
 * channel's cid; the patient name comes from the channel's report request. A click selects the
 * channel and the context menu offers to delete it.
 */
@Composable
fun ChatListView(
    modifier: Modifier = Modifier,
    channels: List<StreamChatChannelItem>,
    speciesMap: Map<String, PatientSpecies?>,
    breedsMap: Map<String, PatientBreed?>,
    selectedChannelId: String?,
    searchTerm: String,
    onSelectItem: (StreamChatChannelItem) -> Unit,
    onDeleteChannel: (StreamChatChannelItem) -> Unit,
) {
    val lazyListState = rememberLazyListState()
    // The adapter wraps the same state the LazyColumn uses, which keeps the bar and the list in
    // step.
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)
    // stringResource is composable and the context menu's items lambda is not, so the label is
    // resolved here once.
    val deleteLabel = stringResource(Res.string.delete)

    Box(modifier = modifier) {
        // End padding equal to the scrollbar's thickness keeps rows from sitting under the bar.
        LazyColumn(
            state = lazyListState,
            modifier = Modifier.padding(end = inpLocalScrollbarStyle.current.thickness),
        ) {
            // cid is the item key, so each row's state follows its channel across reorders. The
            // cids must be unique because LazyColumn rejects duplicate keys.
            items(channels, key = { it.cid }) { channel ->
                ContextMenuArea(
                    items = { listOf(ContextMenuItem(deleteLabel) { onDeleteChannel(channel) }) }
                ) {
                    // A cid missing from either map gives null there, and a channel without
                    // metadata gets an empty patient name.
                    ChannelItemView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectItem(channel) },
                        keyword = searchTerm,
                        isSelected = channel.cid == selectedChannelId,
                        channel = channel,
                        patientBreed = breedsMap[channel.cid],
                        patientSpecies = speciesMap[channel.cid],
                        patientName = channel.channel_meta_data?.ecgRecordInfo?.patientName.orEmpty(),
                    )
                }
                // The divider is inside the item block, so it also follows the last row.
                HorizontalDivider()
            }
        }

        // Placed in the Box at CenterEnd, the bar overlays the padding reserved at the list's end.
        InpScrollbarView(
            scrollbarAdapter,
            Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}
