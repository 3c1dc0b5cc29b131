/*
 * Shows one owner as a single table row of five cells placed side by side, with each cell's share
 * of the width set by its weight. The row's current width is tracked in a state value that only
 * the details cell receives, along with the click callback.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem

/**
 * Row splits its width among the cells in proportion to their weights, so weights 2, 3, 2, 2 and 1
 * give the name cell 2/10 of the row.
 */
@Composable
fun TelemedicineOwnerTableView(
    modifier: Modifier = Modifier,
    ownerInfo: TelemedicineOwnerItem,
    ownerNameColumnWeight: Float,
    ownerEmailColumnWeight: Float,
    ownerPhoneColumnWeight: Float,
    ownerCityStateColumnWeight: Float,
    seeDetailsColumnWeight: Float,
    onSeeDetailsRequest: (TelemedicineOwnerItem) -> Unit,
) {

    // Width in dp, held as state so that seeDetailsCell can read later changes to it.
    val tableWidth = remember { mutableStateOf(0.dp) }
    val isLargeScreen by remember { mutableStateOf(tableWidth.value >= 850.dp) }
    // Needed to convert the placed row's pixel width into dp.
    val density = LocalDensity.current

    BoxWithConstraints {
        // Runs on each composition and sets the width to the parent's maximum, before the row has
        // been measured.
        tableWidth.value = maxWidth

        // Once the row is placed, its actual width replaces the maximum that was set above.
        Row(
            modifier = modifier.onPlaced { tableWidth.value = with(density) { it.size.width.toDp() } },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Name column
            OwnerTableCell(modifier = Modifier.weight(ownerNameColumnWeight)) {
                ownerNameCell(ownerInfo)
            }
            // Email column
            OwnerTableCell(modifier = Modifier.weight(ownerEmailColumnWeight)) {
                ownerEmailCell(ownerInfo)
            }
            // Phone number column
            OwnerTableCell(modifier = Modifier.weight(ownerPhoneColumnWeight)) {
                ownerPhoneCell(ownerInfo)
            }
            // City, state column
            OwnerTableCell(modifier = Modifier.weight(ownerCityStateColumnWeight)) {
                ownerCityStateCell(ownerInfo)
            }
            // See more details button
            OwnerTableCell(
                modifier = Modifier.weight(seeDetailsColumnWeight)
            ) {
                seeDetailsCell(tableWidth, onSeeDetailsRequest, ownerInfo)
            }
        }
    }
}

/**
 * Declared on RowScope so that callers can pass a Modifier.weight, and stacks its content centered
 * with 4.dp between items.
 */
@Composable
fun RowScope.OwnerTableCell(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit = {}
) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    content = content
)
