/*
 * Pairs a digits-only text field with a LazyColumn that repeats the items over Int.MAX_VALUE rows,
 * so the list scrolls as if it had no ends, and keeps the two in step. While the field is not
 * focused, the item under the viewport centre becomes the text. Typing an exact match scrolls the
 * list to that item instead. Both paths report the item's position in items and the item itself
 * through onItemSelected. Each row is drawn by ScrollableTextFieldItem, which shares the list
 * state and the centre-index state.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * items must not be empty, because the start index takes a remainder by items.size, which throws
 * when the size is zero.
 */
@Composable
fun <T> ScrollableTextField(
    modifier: Modifier = Modifier,
    itemHeight: Dp = 50.dp,
    numberOfDisplayedItems: Int = 4,
    items: List<T>,
    initialItem: T,
    textStyle: TextStyle,
    textColor: Color,
    selectedTextColor: Color,
    onItemSelected: (Int, T) -> Unit = { _, _ -> },
) {
    val coroutineScope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    
    // Seeded once from initialItem and not keyed on it, so a later initialItem does not reset the
    // text.
    var textFieldValue by remember { mutableStateOf(initialItem.toString()) }
    // Blocks the centre-to-text sync while the user is typing, so scrolling cannot overwrite their
    // input.
    var isFocused by remember { mutableStateOf(false) }

    // Start near the middle of the virtual list, with the initial item centered
    val initialIndex = remember(items, initialItem) {
        // Worked example: 1073741823 % 10 = 3, so with 10 items the base is 1073741820, which is a
        // multiple of the size. Any row's index modulo size is then its item's position. For item
        // 5 and 4 displayed rows, the first visible row is 1073741823 and the centre row
        // 1073741825 maps to item 5.
        val listIndexMiddle = Int.MAX_VALUE / 2
        val initialItemIndex = items.indexOf(initialItem).takeIf { it != -1 } ?: 0 // Default to first item if not found
        listIndexMiddle - listIndexMiddle % items.size + initialItemIndex - (numberOfDisplayedItems / 2)
    }

    // The initial index only takes effect when the state is first created; later changes to
    // initialIndex do not move the list.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex)
    
    // Index of the item at the viewport center
    val centerIndexState = remember {
        // Recomputes on every layout change but only notifies readers when the resulting index
        // changes.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            if (layoutInfo.visibleItemsInfo.isEmpty()) {
                // Before the first layout there are no visible items, so the computed start index
                // stands in.
                initialIndex
            } else {
                // The +1 keeps the centre off a row boundary. The match below is inclusive at both
                // ends, so with a 200 px viewport a centre of 100 would hit the row ending at 100
                // first. A centre of 101 picks only the row at offset 100, which is the first
                // visible row plus 2.
                val viewportCenterY = (layoutInfo.viewportEndOffset / 2) + 1
                val visibleItems = layoutInfo.visibleItemsInfo
                
                // Find the item that contains the center
                visibleItems
                    .firstOrNull { item ->
                        item.offset <= viewportCenterY && 
                        viewportCenterY <= (item.offset + item.size)
                    }?.index ?: (listState.firstVisibleItemIndex + numberOfDisplayedItems / 2)
            }
        }
    }
    val centerIndex by centerIndexState

    // Update text field when centered item changes, with bounds checking
    LaunchedEffect(centerIndex) {
        if (!isFocused && items.isNotEmpty()) {
            // Maps the virtual row index back into items; a negative remainder is shifted up by
            // items.size.
            val safeIndex = (centerIndex % items.size).let { index ->
                if (index < 0) index + items.size else index
            }
            val selectedItem = items[safeIndex]
            // Skips the write when the text already matches, avoiding a needless recomposition.
            if (textFieldValue != selectedItem.toString()) {
                textFieldValue = selectedItem.toString()
            }
            // Fires on every centre change, even when the text was already equal.
            onItemSelected(safeIndex, selectedItem)
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Numeric text field showing the selected item
        OutlinedTextField(
            value = textFieldValue,
            onValueChange = { newValue ->
                // Only allow numeric input
                if (newValue.isEmpty() || newValue.all { it.isDigit() }) {
                    // Only empty or all-digit input is kept, so items whose text has signs or
                    // decimal points can never be matched by typing.
                    textFieldValue = newValue
                    
                    if (newValue.isNotEmpty()) {
                        // Needs an exact string match: "05" does not match an item printed as "5",
                        // and the first equal item wins.
                        items.indexOfFirst { 
                            it.toString() == newValue 
                        }.takeIf { it != -1 }
                            ?.let { matchedIndex ->
                                onItemSelected(matchedIndex, items[matchedIndex])

                                // Scroll to matched item
                                coroutineScope.launch {
                                    // Uses the same cycle-aligned base as the start index so the
                                    // scroll lands on a row whose index modulo size equals
                                    // matchedIndex.
                                    val listIndexMiddle = Int.MAX_VALUE / 2
                                    scrollToMatchedItem(
                                        listState = listState,
                                        listIndexStart = listIndexMiddle - listIndexMiddle % items.size,
                                        center = numberOfDisplayedItems / 2,
                                        matchedIndex = matchedIndex,
                                        numberOfDisplayedItems = numberOfDisplayedItems,
                                        listSize = items.size
                                    )
                                }
                            }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { focusState ->
                    isFocused = focusState.isFocused
                    // Leaving the field discards any unmatched text and restores the centred item,
                    // reporting it again.
                    if (!focusState.isFocused && items.isNotEmpty()) {
                        // Reset to centered item when focus is lost, with bounds checking
                        val safeIndex = (centerIndex % items.size).let { index ->
                            if (index < 0) index + items.size else index
                        }
                        val selectedItem = items[safeIndex]
                        textFieldValue = selectedItem.toString()
                        onItemSelected(safeIndex, selectedItem)
                    }
                },
            textStyle = textStyle.copy(textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            singleLine = true
        )
        
        // Receives the centre-index state object rather than its value, so rows read the live
        // centre themselves.
        val itemRenderer = ScrollableTextFieldItem(
            items = items,
            itemHeight = itemHeight,
            scope = coroutineScope,
            numberOfDisplayedItems = numberOfDisplayedItems,
            scrollState = listState,
            onItemSelected = onItemSelected,
            centerIndex = centerIndexState,
            textStyle = textStyle,
            selectedTextColor = selectedTextColor,
            textColor = textColor,
        )

        // Scrollable column repeating the items
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight * numberOfDisplayedItems),
            state = listState,
            flingBehavior = rememberSnapFlingBehavior(listState)
        ) {
            // Int.MAX_VALUE rows with a start near the middle leave room to scroll far in either
            // direction.
            items(Int.MAX_VALUE) { i ->
                with(itemRenderer) { invoke(i) }
            }
        }
    }
}
