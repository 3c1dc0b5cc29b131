/*
 * Shows telemedicine owners in a card as a scrollable list: one header row, then one row per
 * owner, with a vertical scrollbar on the right edge. The column weights are set once and passed
 * to both the header and every row, so their columns share one layout. One lazy list state drives
 * the LazyColumn and also feeds the scrollbar adapter, so the scrollbar follows the list's scroll
 * position.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * With an empty ownerList only the header row is drawn. onSeeDetailsRequest is handed unchanged to
 * every row.
 */
@Composable
fun TelemedicineOwnerListView(
    modifier : Modifier = Modifier,
    ownerList : List<TelemedicineOwnerItem>,
    onSeeDetailsRequest : (TelemedicineOwnerItem) -> Unit
)
{

    // Column weights of owner list view
    val ownerNameColumnWeight : Float = 0.2f
    // The five weights add up to 1.0. Any change must be made here, because the header and the
    // rows read the same values.
    val ownerEmailColumnWeight : Float = 0.2f
    val ownerPhoneColumnWeight : Float = 0.2f
    val ownerCityStateColumnWeight : Float = 0.2f
    val seeDetailsColumnWeight : Float = 0.2f

    // Other params
    val lazyListState = rememberLazyListState()

    // Get vertical scrollbar instance
    val rememberAdapterScroll : InpVerticalScrollBar = inpRememberLazyListScrollbarAdapter(lazyListState)

    // Only this card gets the caller's modifier; the inner Box and LazyColumn use fresh modifiers.
    ElevatedCard(
        modifier = modifier
    ) {
        // Box holding the list and its scrollbar
        Box(
            modifier = Modifier
        ){
            // The content lambda is rebuilt only when ownerList or onSeeDetailsRequest changes. If
            // a caller passes a new callback instance on each recomposition, it is rebuilt every
            // time. The header is lazy item 0, so owner i sits at lazy index i + 1. The weights
            // are fixed values, so they are not needed as keys. The scrollbar is declared after
            // the LazyColumn, so it draws on top of the list.
            val lazyContent : LazyListScope.() -> Unit = remember(ownerList, onSeeDetailsRequest) {
                {
                    // Header
                    item {
                        // Draw list header
                        TelemedicineOwnerListHeader(
                            ownerNameColumnWeight = ownerNameColumnWeight,
                            emailColumnWeight = ownerEmailColumnWeight,
                            phoneColumnWeight = ownerPhoneColumnWeight,
                            cityStateColumnWeight = ownerCityStateColumnWeight,
                            seeDetailsColumnWeight = seeDetailsColumnWeight
                        )
                    }

                    // List items
                    items(
                        ownerList
                    ){ ownerItem ->

                        // Initialize single owner list item view
                        TelemedicineOwnerListItem(
                            ownerItem = ownerItem,
                            ownerNameColumnWeight = ownerNameColumnWeight,
                            emailColumnWeight = ownerEmailColumnWeight,
                            phoneColumnWeight = ownerPhoneColumnWeight,
                            cityStateColumnWeight = ownerCityStateColumnWeight,
                            seeDetailsColumnWeight = seeDetailsColumnWeight,
                            requestNavigateToOwnerDetails = onSeeDetailsRequest
                        )

                    }
                }
            }
            // Initialize owner list
            LazyColumn(
                modifier = Modifier
                    .fillMaxHeight(),
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = lazyContent
            )

            // Initialize scrollbar
            InpScrollbarView(
                modifier = Modifier.align(Alignment.CenterEnd),
                adapter = rememberAdapterScroll,
                isVisible = true
            )

        }

    }

}
