/*
 * Renders a scrolling list of asset credits together with a custom vertical scrollbar. One
 * LazyListState is shared by the LazyColumn and the scrollbar adapter, so the scrollbar both shows
 * and drives the list's scroll position. A Box stacks the two: the list fills the width, and the
 * scrollbar is drawn over it at the end edge. Every asset becomes one padded column of four text
 * lines followed by a divider.
 */
package vet.inpulse.app.registration.views.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.screens.about.ThirdPartyAsset
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * Lists the credited third-party assets in the given order: name, author, link and license.
 */
@Composable
fun ThirdPartyAssetsView(
    modifier: Modifier,
    assets: List<ThirdPartyAsset>,
) {
    val lazyListState = rememberLazyListState()
    // Built from the same state the LazyColumn uses; an adapter on a separate state would not
    // follow the list.
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            state = lazyListState,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // No key is given, so rows are identified by their position in assets.
            items(assets) { asset ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(asset.name, fontWeight = FontWeight.Bold)
                    Text(asset.author, style = MaterialTheme.typography.bodySmall)
                    // The link is only coloured with the primary colour; nothing here makes it
                    // clickable.
                    Text(
                        asset.link,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Text(asset.license, style = MaterialTheme.typography.bodySmall)
                }
                // Emitted after every row, including the last one.
                HorizontalDivider(Modifier.fillMaxWidth())
            }
        }

        // Declared after the list so it is drawn on top of it; CenterEnd puts it on the end edge,
        // centred vertically within the Box.
        InpScrollbarView(
            scrollbarAdapter, Modifier.align(Alignment.CenterEnd), isVertical = true
        )
    }
}
