/*
 * Draws the header row of the owner list table as a composable lambda with a ColumnScope receiver.
 * The five column weights are fixed at construction, and each call emits one padded Row of five
 * TableHeaderCell calls. Four cells read their labels from generated string resources, and the
 * see-details cell gets blank text. Each cell's width is its weight divided by the sum of the five
 * weights.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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

/**
 * Each weight must be positive for Compose's weight modifier to accept it. For example, five
 * weights of 1 give each column a fifth of the padded row.
 */
internal class OwnerListTableHeader(
    private val ownerNameColumnWeight: Float,
    private val ownerEmailColumnWeight: Float,
    private val ownerPhoneColumnWeight: Float,
    private val ownerCityStateColumnWeight: Float,
    private val seeDetailsColumnWeight: Float
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(elevatedCardScope: ColumnScope) {
        // Modifier.weight inside this Row resolves against the Row's own RowScope, so the cells
        // share the width horizontally.
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            TableHeaderCell(
                modifier = Modifier.weight(weight = ownerNameColumnWeight),
                headerText = stringResource(Res.string.owner_text),
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = ownerEmailColumnWeight),
                headerText = stringResource(Res.string.email_text),
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = ownerPhoneColumnWeight),
                headerText = stringResource(Res.string.phone_text),
            )
            // City and state share one column under a single string resource.
            TableHeaderCell(
                modifier = Modifier.weight(weight = ownerCityStateColumnWeight),
                headerText = stringResource(Res.string.city_and_state)
            )
            // This cell has no label text, but it still takes its weighted share of the width, so
            // the header always lays out five columns.
            TableHeaderCell(
                modifier = Modifier.weight(weight = seeDetailsColumnWeight),
                headerText = "",
            )
        }
    }
}
