/*
 * Draws one pending report request as a lazy-list row, inside a box filled with centerColor. The
 * item comes from items by index, while inlinedItems only sets which index counts as the last row.
 * That last row gets rounded bottom corners and bottom padding; every other row is square and has
 * no bottom padding. Clicking the row passes the item's id to onClick, and the row is highlighted
 * when its id equals selectedItemId.
 */
package vet.inpulse.app.telemedicineCenter.views.pending_report_request

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem

class PendingReportItemContent(
    private val items: List<RemoteReportRequestItem>,
    private val inlinedItems: List<RemoteReportRequestItem.Pending>,
    private val innerCardPad: Dp,
    private val centerColor: Color,
    private val selectedItemId: Uuid?,
    private val onClick: (Uuid) -> Unit,
    private val keyword: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the entry at this index is not Pending.
        val item = items[index] as RemoteReportRequestItem.Pending
        val rShape = when (index) {
            // Example: with three inlined items, only index 2 gets the medium shape with square
            // top corners; indices 0 and 1 use RectangleShape.
            inlinedItems.lastIndex -> MaterialTheme.shapes.medium.copy(
                topStart = CornerSize(0.dp),
                topEnd = CornerSize(0.dp),
            )

            else -> RectangleShape
        }
        val bPad = when (index) {
            inlinedItems.lastIndex -> innerCardPad
            else -> 0.dp
        }
        Box(
            with(scope) { Modifier.fillParentMaxWidth() }.background(centerColor, rShape)
                .padding(start = innerCardPad, end = innerCardPad, bottom = bPad)
        ) {
            // The same rShape clips the inner row, so its background follows the outer box's
            // corners.
            TelemedicinePendingReportRequestItemView(
                modifier = with(scope) { Modifier.animateItem() }.fillMaxWidth().clickable { onClick(item.id) }
                    .clip(rShape).background(
                        when (item.id) {
                            selectedItemId -> MaterialTheme.colorScheme.secondaryContainer
                            else -> MaterialTheme.colorScheme.surface
                        }
                    ).padding(horizontal = 16.dp, vertical = 8.dp),
                item = item,
                keyword = keyword,
                selected = item.id == selectedItemId,
                onClick = { onClick(item.id) },
            )
        }
    }
}
