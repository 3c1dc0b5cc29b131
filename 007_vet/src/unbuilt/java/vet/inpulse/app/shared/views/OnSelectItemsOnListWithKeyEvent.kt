package vet.inpulse.app.shared.views

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Extension function to handle key events on a list of items.
 *
 * @receiver The key event.
 * @param type The key event type.
 * @param useLeftAndRightKeys Whether to use the left and right keys for navigation.
 * @param items The list of items.
 * @param selectedId The selected item's ID.
 * @param getItemId The function to get the item's ID.
 * @param onSelectItemRequest The callback to select an item.
 * @param onConfirmSelection The callback to confirm selection.
 * @param onCancelSelection The callback to cancel selection.
 * @return Whether the key event was handled.
 */
fun <T, I> KeyEvent.handleListSelectionKeyEvent(
    type: KeyEventType = KeyEventType.KeyDown,
    useLeftAndRightKeys: Boolean = false,
    items: List<T>,
    selectedId: I? = null,
    getItemId: T.() -> I?,
    onSelectItemRequest: (T?) -> Unit,
    onConfirmSelection: (T?) -> Unit,
    onCancelSelection: () -> Unit = {},
) = handleSelectionKeyEvent(
    type = type,
    onMoveUpRequest = {
        items.selectAbove(
            selectedId = selectedId,
            getItemId = getItemId,
            onSelectItemRequest = onSelectItemRequest,
        )
    },
    onMoveDownRequest = {
        items.selectUnder(
            selectedId = selectedId,
            getItemId = getItemId,
            onSelectItemRequest = onSelectItemRequest,
        )
    },
    onMoveLeftRequest = {
        if (useLeftAndRightKeys) {
            // When left and right keys are disabled the key is still reported as handled, so it
            // does not propagate to other handlers.
            items.selectAbove(
                selectedId = selectedId,
                getItemId = getItemId,
                onSelectItemRequest = onSelectItemRequest,
            )
        }
    },
    onMoveRightRequest = {
        if (useLeftAndRightKeys) {
            items.selectUnder(
                selectedId = selectedId,
                getItemId = getItemId,
                onSelectItemRequest = onSelectItemRequest,
            )
        }
    },
    onMoveFirstRequest = {
        onSelectItemRequest(items.firstOrNull())
    },
    onMoveLastRequest = {
        onSelectItemRequest(items.lastOrNull())
    },
    onConfirmSelection = {
        onConfirmSelection(
            items.firstOrNull {
                // Confirmation looks the item up by ID, so a selected ID missing from the list
                // confirms with null.
                it.getItemId() == selectedId
            }
        )
    },
    onCancelSelection = onCancelSelection
)

/**
 * Extension function to handle key events on a selection.
 *
 * @receiver The key event.
 * @param type The key event type.
 * @param onMoveUpRequest The callback to handle moving up.
 * @param onMoveDownRequest The callback to handle moving down.
 * @param onMoveLeftRequest The callback to handle moving left.
 * @param onMoveRightRequest The callback to handle moving right.
 * @param onMoveFirstRequest The callback to handle moving to the first element.
 * @param onMoveLastRequest The callback to handle moving to the last element.
 * @param onConfirmSelection The callback to handle confirming the selection.
 * @param onCancelSelection The callback to handle canceling the selection.
 * @return Whether the key event was handled.
 */
fun KeyEvent.handleSelectionKeyEvent(
    type: KeyEventType = KeyEventType.KeyDown,
    onMoveUpRequest: () -> Unit,
    onMoveDownRequest: () -> Unit,
    onMoveLeftRequest: () -> Unit,
    onMoveRightRequest: () -> Unit,
    onMoveFirstRequest: () -> Unit,
    onMoveLastRequest: () -> Unit,
    onConfirmSelection: () -> Unit,
    onCancelSelection: () -> Unit
): Boolean {
    // Only handle events of the requested type
    if (this.type != type) return false

    // Handle navigation and escape keys
    when (key) {
        // Every navigation key returns true after its callback, so parents never see these keys
        // for the matching event type.
        Key.DirectionDown -> {
            onMoveDownRequest()
            return true
        }

        Key.DirectionRight -> {
            onMoveRightRequest()
            return true
        }

        Key.DirectionUp -> {
            onMoveUpRequest()
            return true
        }

        Key.DirectionLeft -> {
            onMoveLeftRequest()
            return true
        }

        // Page keys jump to the ends of the list rather than by a page, the same as Home and End.
        Key.PageUp,
        Key.MoveHome -> {
            onMoveFirstRequest()
            return true
        }

        Key.PageDown,
        Key.MoveEnd -> {
            onMoveLastRequest()
            return true
        }

        // Escape is always consumed, even with the default no-op cancel callback.
        Key.Escape -> {
            onCancelSelection()
            return true
        }

        else -> {

        }
    }

    // Handle enter key
    return handleEntersKeyEvent(
        type = type,
        onEnterPressed = onConfirmSelection
    )
}

/**
 * Extension function to handle key events on an input.
 *
 * @receiver The key event.
 * @param type The key event type.
 * @param onEnterPressed The callback when Enter key is pressed.
 * @return Whether the key event was handled.
 */
fun KeyEvent.handleEntersKeyEvent(
    type: KeyEventType = KeyEventType.KeyDown,
    onEnterPressed: () -> Unit
): Boolean {
    // Only handle events of the requested type
    if (this.type != type) return false

    // Handle only Enter key
    if (key != Key.Enter && key != Key.NumPadEnter) return false

    // Handle enter key
    onEnterPressed()
    // Only the configured event type reaches here, so with KeyDown the matching KeyUp of the same
    // Enter press returns false and is not consumed.
    return true
}

/**
 * Select the above element in the list.
 *
 * @param onSelectItemRequest The callback to select an item.
 * @param selectedId The selected item's ID.
 * @param getItemId The function to get the item's ID.
 */
private fun <T, I> List<T>.selectAbove(
    onSelectItemRequest: (T?) -> Unit,
    selectedId: I?,
    getItemId: (T.() -> I)
) {
    // Only the first item with a matching ID counts, so duplicate IDs make later duplicates
    // unreachable from here.
    val currentIndex =
        indexOfFirst { it.getItemId() == selectedId }
    val selected =
        if (selectedId == null || currentIndex == -1) {
            // With no selection, or a selected ID no longer in the list, moving up starts from the
            // bottom. An empty list yields null, which is still passed to the callback.
            lastOrNull()
        } else {
            // Moving up from the first item wraps to the last: with 3 items, index 0 becomes -1,
            // which maps to lastIndex 2.
            val newIndex = (currentIndex - 1)
                .let { index ->
                    if (index >= 0) {
                        index
                    } else {
                        lastIndex
                    }
                }
            // The index is always within range here, since it wrapped above and the list is
            // non-empty once currentIndex was found.
            getOrNull(newIndex)
        }

    onSelectItemRequest(selected)
}

/**
 * Select the under element in the list.
 *
 * @param onSelectItemRequest The callback to select an item.
 * @param selectedId The selected item's ID.
 * @param getItemId The function to get the item's ID.
 */
private fun <T, I> List<T>.selectUnder(
    onSelectItemRequest: (T?) -> Unit,
    selectedId: I?,
    getItemId: (T.() -> I)
) {
    val currentIndex =
        indexOfFirst { it.getItemId() == selectedId }
    val selected =
        if (selectedId == null || currentIndex == -1) {
            // With no selection, or a selected ID no longer in the list, moving down starts from
            // the top. An empty list yields null, which is still passed to the callback.
            firstOrNull()
        } else {
            // Moving down from the last item wraps to the first: with 3 items, index 2 becomes 3,
            // which is past lastIndex 2, so it maps to 0.
            val newIndex = (currentIndex + 1)
                .let { index ->
                    if (index <= lastIndex) {
                        index
                    } else {
                        0
                    }
                }
            getOrNull(newIndex)
        }

    onSelectItemRequest(selected)
}
