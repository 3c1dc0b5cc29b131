/*
 * Builds the emoji picker UI in Compose. EmojiPickerPanel shows a tab row that switches its grid
 * between quickEmojis and allEmojis inside a fixed-size five-column box. ChatEmojiPanel fits as
 * many columns as the width allows over allEmojis. EmojiPickerPopup wraps EmojiPickerPanel in a
 * dropdown. In every grid, tapping an EmojiCell passes that emoji string to onEmojiPicked. The
 * popup, the tab labels and the cells all set canFocus to false, so opening or using the picker
 * does not pull focus from whatever element holds it.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.compose.resources.StringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.common
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.allEmojis
import vet.inpulse.app.shared.utils.quickEmojis
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberStaggeredGridScrollAdapter

/**
 * Tabs of the emoji picker: the quick set or every emoji.
 */
private enum class EmojiPickerTab(val labelRes: StringResource) {
    /**
     * The tab row iterates entries, so the declaration order here is the left-to-right order of
     * the tabs.
     */
    Common(Res.string.common),
    All(Res.string.all),
}

/**
 * COLUMNS sets both the fixed column count and the box width, so changing it resizes the panel.
 * ROWS_VISIBLE only sets the box height.
 */
private const val COLUMNS = 5
private const val ROWS_VISIBLE = 5

/**
 * Used as the size of every EmojiCell, as the width basis in EmojiPickerPanel and as the minimum
 * column width in ChatEmojiPanel.
 */
private val CELL_SIZE: Dp = 36.dp

@Composable
fun EmojiPickerPanel(
    onEmojiPicked: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The selection lives only in this composition and starts on Common each time the panel enters
    // composition, for example each time the popup opens.
    var selectedTab by remember { mutableStateOf(EmojiPickerTab.Common) }

    // Leave room at the end of the grid for the scrollbar.
    val scrollbarThickness = inpLocalScrollbarStyle.current.thickness
    Column(modifier = modifier.padding(4.dp)) {
        Row(
            modifier =
                Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            EmojiPickerTab.entries.forEach { tab ->
                val selected = selectedTab == tab
                PickerTabLabel(
                    labelRes = tab.labelRes,
                    selected = selected,
                    onClick = { selectedTab = tab },
                )
            }
        }

        // Switching tabs swaps the whole item list the grid renders.
        val emojis =
        when (selectedTab) {
            EmojiPickerTab.Common -> quickEmojis
            EmojiPickerTab.All -> allEmojis
        }
        // The same grid state feeds the grid and the scroll adapter, which is how the scrollbar
        // follows the grid's scroll position.
        val gridState = rememberLazyStaggeredGridState()
        val scrollAdapter = inpRememberStaggeredGridScrollAdapter(gridState)
        // Five 36dp cells give 180dp, plus 8dp, plus the scrollbar thickness. With a 6dp
        // scrollbar, for example, the width is 194dp.
        val gridWidth: Dp = CELL_SIZE.times(COLUMNS) + scrollbarThickness + 8.dp
        // 36dp × 5 = 180dp. The 4dp top padding below is applied after this height, so the grid
        // itself gets 176dp.
        val gridHeight: Dp = CELL_SIZE.times(ROWS_VISIBLE)
        Box(
            modifier =
                Modifier
                    .width(gridWidth)
                    .height(gridHeight)
                    .padding(
                        top = 4.dp,
                    ),
        ) {
            // The end padding keeps the last column out from under the scrollbar, which is aligned
            // to the box's end edge.
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(COLUMNS),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(end = scrollbarThickness),
                state = gridState,
            ) {
                // Items carry no keys, so each emoji is identified by its position in the current
                // list.
                items(emojis) { emoji ->
                    EmojiCell(emoji = emoji, onClick = { onEmojiPicked(emoji) })
                }
            }
            // Placed after the grid in the Box, so it is drawn on top of it.
            InpScrollbarView(
                adapter = scrollAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true,
            )
        }
    }
}

/**
 * Adaptive grid panel that shows all emojis.
 */
@Composable
fun ChatEmojiPanel(
    onEmojiPicked: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Adaptive columns are at least CELL_SIZE wide. For example, 200dp of available width gives
    // floor(200 / 36) = 5 columns of 40dp, and each 36dp cell sits inside one.
    val gridState = rememberLazyStaggeredGridState()
    val scrollAdapter = inpRememberStaggeredGridScrollAdapter(gridState)
    val scrollbarThickness = inpLocalScrollbarStyle.current.thickness
    // The height is fixed at 220dp, and the 4dp padding is taken from inside it.
    Box(modifier = modifier.height(220.dp).padding(4.dp)) {
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Adaptive(CELL_SIZE),
            modifier = Modifier.fillMaxSize().padding(end = scrollbarThickness),
            state = gridState,
        ) {
            items(allEmojis) { emoji ->
                EmojiCell(emoji = emoji, onClick = { onEmojiPicked(emoji) })
            }
        }
        InpScrollbarView(
            adapter = scrollAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}

/**
 * Dropdown popup showing [EmojiPickerPanel]. [onEmojiPicked] is called with
 * the tapped emoji.
 */
@Composable
fun EmojiPickerPopup(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    onEmojiPicked: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both the popup properties and the modifier make the popup non-focusable. The caller owns
    // expanded and must set it false in onDismissRequest for the menu to close.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier =
            modifier
                .focusProperties { canFocus = false }
                .background(MaterialTheme.colorScheme.surface),
        properties = PopupProperties(focusable = false),
    ) {
        // Picks go straight to the caller. The popup does not close itself when an emoji is
        // picked.
        EmojiPickerPanel(onEmojiPicked = onEmojiPicked)
    }
}

@Composable
private fun PickerTabLabel(
    labelRes: StringResource,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Only the text colour and the underline mark the selected tab, because the ripple is disabled
    // below.
    val contentColor =
        if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    // The colour is read here because MaterialTheme is composable-only and cannot be read inside
    // the drawBehind lambda.
    val indicatorColor = MaterialTheme.colorScheme.primary
    // Paired with indication = null, so a tap shows no ripple.
    val source = remember { MutableInteractionSource() }
    Text(
        text = stringResource(labelRes),
        modifier =
            Modifier
                .focusProperties { canFocus = false }
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = onClick,
                )
                .drawBehind {
                    // drawBehind comes before padding in the chain, so the underline spans the
                    // full padded label width.
                    if (selected) {
                        val strokeWidth = 2.dp.toPx()
                        // Centring the stroke half its width above the bottom keeps the line
                        // inside the bounds. With a height of 30px and a 4px stroke, y is 28 and
                        // the line covers 26 to 30.
                        val y = size.height - strokeWidth / 2f
                        drawLine(
                            color = indicatorColor,
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = strokeWidth,
                        )
                    }
                }
                .padding(
                    horizontal = 10.dp,
                    vertical = 6.dp,
                ),
        color = contentColor,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun EmojiCell(
    emoji: String,
    onClick: () -> Unit,
) {
    // As with the tab labels, a tap on a cell shows no ripple.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier
                .focusProperties { canFocus = false }
                .size(CELL_SIZE)
                .clip(RoundedCornerShape(6.dp))
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The 22sp glyph is centred in the 36dp cell.
        Text(text = emoji, fontSize = 22.sp)
    }
}
