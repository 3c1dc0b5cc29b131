/*
 * Renders one row of a looping vertical picker. The row index wraps around the item list, and a
 * layout callback checks whether the row sits near the parent's vertical center. A newly centered
 * row is reported once through onItemSelected and stored in lastSelectedIndexState. That shared
 * state then sets the highlight color and larger font of the last centered row.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

private class InfiniteCircularListItemContent<T>(
    private val itemHeight: Dp,
    private val itemHalfHeight: Float,
    private val onItemSelected: (Int, T) -> Unit,
    private val itemsState: MutableState<List<T>>,
    private val lastSelectedIndexState: MutableState<Int>,
    private val selectedTextColor: Color,
    private val textColor: Color,
    private val textStyle: TextStyle,
    private val itemScaleFactor: Float,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The raw index can run past the list size, and the modulo maps it back; for example,
        // index 7 with 5 items shows item 2. The list must not be empty.
        val itemsIndex: Int = index % itemsState.value.size
        val item: T = itemsState.value[itemsIndex]
        val itemModifier = Modifier
            .height(itemHeight)
            .fillMaxWidth()
        // Remembered so the same callback instance is reused until one of the keys changes.
        val onPositionedKey = remember(itemHalfHeight, index, onItemSelected, item) {
            { coordinates: LayoutCoordinates ->
                val position = coordinates.positionInParent().y - itemHalfHeight
                // Without a parent the height is 0, so the band centers on 0.
                val parentHeight = coordinates.parentCoordinates?.size?.height ?: 0
                val parentHalfHeight = parentHeight / 2f

                // The item counts as selected while it sits around the vertical center of the parent
                val isSelected = position > parentHalfHeight - itemHalfHeight &&
                    position < parentHalfHeight + itemHalfHeight

                // Comparing with the stored raw index reports a centered row only once, not on
                // every layout pass. Rows showing the same item in different laps count as
                // distinct rows.
                if (isSelected && lastSelectedIndexState.value != index) {
                    onItemSelected(index % itemsState.value.size, item)
                    lastSelectedIndexState.value = index
                }
            }
        }

        Box(
            modifier = itemModifier.onGloballyPositioned(onPositionedKey),
            contentAlignment = Alignment.Center,
        ) {
            val textColor = if (lastSelectedIndexState.value == index) selectedTextColor else textColor
            val fontSize = if (lastSelectedIndexState.value == index) {
                // For example, a 16sp font with factor 1.5 becomes 24sp.
                textStyle.fontSize * itemScaleFactor
            } else {
                textStyle.fontSize
            }
            Text(
                text = item.toString(),
                color = textColor,
                fontSize = fontSize,
                style = textStyle,
            )
        }
    }
}
