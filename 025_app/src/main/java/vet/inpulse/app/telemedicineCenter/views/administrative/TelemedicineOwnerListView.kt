/*
 * Renders a scrollable table of telemedicine owners inside an elevated card, with a header row
 * followed by one row per owner. The column weights live here and go to both the header cells and
 * every TelemedicineOwnerTableView row, so headers and data line up. The details callback is
 * passed unchanged to each row. One lazy list state is shared by the column and a scrollbar
 * overlay, so the scrollbar follows the list position.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import vet.inpulse.app.telemedicineCenter.views.administrative.components.TelemedicineOwnerTableView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.city_and_state
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.phone_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * The outer card gets the caller's modifier; the inner layout uses fresh modifiers. An empty
 * ownerList still shows the header item, with no data rows below it.
 */
@Composable
fun TelemedicineOwnerListView(
    modifier: Modifier = Modifier,
    ownerList: List<TelemedicineOwnerItem>,
    onSeeDetailsRequest: (TelemedicineOwnerItem) -> Unit,
) {
    // The five weights sum to 1.0, so each column takes a fifth of the row width; header cells and
    // every TelemedicineOwnerTableView row get the same weights, which keeps headers aligned over their data columns.
    // Changing one column means passing the new value to both.
    val ownerNameColumnWeight = 0.2f
    val ownerEmailColumnWeight = 0.2f
    val ownerPhoneColumnWeight = 0.2f
    val ownerCityStateColumnWeight = 0.2f
    val seeDetailsColumnWeight = 0.2f
    // The state is remembered across recompositions and shared by the LazyColumn and the scrollbar
    // adapter; if they used different instances, the scrollbar would not follow the list.
    val lazyListState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)
    ElevatedCard(
        modifier = modifier,
    ) {
        // A Box lets the scrollbar draw over the list's right edge instead of taking a place in
        // the list.
        Box {
            // spacedBy puts an 8.dp gap between the header and the first row, and between each
            // pair of rows.
            LazyColumn(
                modifier = Modifier.fillMaxHeight(),
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The header is the first lazy item, so it scrolls away with the rows instead of
                // staying pinned at the top.
                item {
                    // Only the top two corners are rounded, and the primary/onPrimary colors set
                    // the header apart from the data rows below.
                    ElevatedCard(
                        shape = RoundedCornerShape(8.dp, 8.dp, 0.dp, 0.dp),
                        colors = CardDefaults.elevatedCardColors().copy(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ),

                        ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {
                            TableHeaderCell(
                                modifier = Modifier.weight(ownerNameColumnWeight),
                                text = stringResource(Res.string.owner_text)
                            )
                            TableHeaderCell(
                                modifier = Modifier.weight(ownerEmailColumnWeight),
                                text = stringResource(Res.string.email_text)
                            )
                            TableHeaderCell(
                                modifier = Modifier.weight(ownerPhoneColumnWeight),
                                text = stringResource(Res.string.phone_text)
                            )
                            TableHeaderCell(
                                modifier = Modifier.weight(ownerCityStateColumnWeight),
                                text = stringResource(Res.string.city_and_state)
                            )
                            // The empty label keeps a header slot with the same weight as the
                            // rows' fifth column, so the four labelled headers keep their widths.
                            TableHeaderCell(
                                modifier = Modifier.weight(seeDetailsColumnWeight),
                                text = ""
                            )
                        }
                    }
                }
                // Each list element becomes one row, in list order; no key is given, so items are
                // tracked by position.
                items(ownerList) { owner ->
                    TelemedicineOwnerTableView(
                        ownerInfo = owner,
                        ownerNameColumnWeight = ownerNameColumnWeight,
                        ownerEmailColumnWeight = ownerEmailColumnWeight,
                        ownerPhoneColumnWeight = ownerPhoneColumnWeight,
                        ownerCityStateColumnWeight = ownerCityStateColumnWeight,
                        seeDetailsColumnWeight = seeDetailsColumnWeight,
                        onSeeDetailsRequest = onSeeDetailsRequest
                    )
                }
            }
            // CenterEnd pins the scrollbar to the right edge of the Box, vertically centred over
            // the list.
            InpScrollbarView(
                rememberAdapterScroll,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }
    }
}
