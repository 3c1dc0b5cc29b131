/*
 * Shows a vertical, scrollable list of organizations as cards, with a custom scrollbar laid over
 * the list's right edge. One LazyListState drives both the list and the scrollbar adapter, so the
 * scrollbar follows the list's scroll position.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.apis.incloud.OrganizationFromTelemedicineCenterDTO

/**
 * ## Телемед | Клиники | Список интегрированных клиник
 */
@Composable
fun TelemedicineClinicsListView(
    modifier: Modifier = Modifier,
    organizations:List<OrganizationFromTelemedicineCenterDTO>,
){
    // Created here rather than inside LazyColumn so the same state can also be handed to the
    // scrollbar adapter.
    val lazyListState = rememberLazyListState()
    val adapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    Box(modifier = modifier){
        // Used as the list's end padding, so the scrollbar drawn over the right edge does not
        // cover item content.
        val thickness = inpLocalScrollbarStyle.current.thickness

        LazyColumn(
            modifier = Modifier.fillMaxWidth().padding(end = thickness),
            state = lazyListState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ){

            // One card per organization, in list order; no keys are given, so items are tracked by
            // position.
            items(organizations){
                organization -> TelemedicineClinicsItemView(organization = organization)
            }
        }

        // Declared after the LazyColumn in the Box, so it is drawn on top of the list.
        InpScrollbarView(
            adapter = adapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )

    }
}

/**
 * ## Телемед | Клиники | Список интегрированных клиник | Item
 */
@Composable
private fun TelemedicineClinicsItemView(
    modifier: Modifier = Modifier,
    organization:OrganizationFromTelemedicineCenterDTO,
){
    // Only the card receives the modifier; the list calls this without one, so the default
    // applies.
    ElevatedCard(
        modifier = modifier
    ) {
        TelemedicineClinicsItemContent(organization)
    }
}
