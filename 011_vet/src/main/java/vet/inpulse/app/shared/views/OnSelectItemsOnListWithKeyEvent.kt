/*
 * Turns Compose key events into list navigation and confirmation. handleListSelectionKeyEvent
 * wraps the list, the current selectedId and the item-id getter into closures for
 * handleSelectionKeyEvent, which dispatches on the key and hands any unmatched key to
 * handleEntersKeyEvent. No selection state is kept here: the caller must store what
 * onSelectItemRequest reports and pass it back as selectedId on the next event. Each function
 * returns true when it consumed the event.
 */
package vet.inpulse.app.shared.views

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Left and Right move only when useLeftAndRightKeys is set, but they are still reported as handled
 * either way. Confirm looks up the item whose id equals selectedId and passes null if nothing
 * matches.
 */
fun <T, I> KeyEvent.handleListSelectionKeyEvent(
    keyEventType: KeyEventType = KeyEventType.KeyDown,
    useLeftAndRightKeys: Boolean = false,
    items: List<T>,
    selectedId: I? = null,
    getItemId: T.() -> I?,
    onSelectItemRequest: (item: T?) -> Unit,
    onConfirmSelection: (item: T?) -> Unit,
    onCancelSelection: () -> Unit = {},
): Boolean = handleSelectionKeyEvent(
    onMoveUpRequest = { selectAbove(items, selectedId, onSelectItemRequest, getItemId) },
    onMoveDownRequest = { selectUnder(items, selectedId, onSelectItemRequest, getItemId) },
    onMoveLeftRequest = { if (useLeftAndRightKeys) selectAbove(items, selectedId, onSelectItemRequest, getItemId) },
    onMoveRightRequest = { if (useLeftAndRightKeys) selectUnder(items, selectedId, onSelectItemRequest, getItemId) },
    onMoveFirstRequest = { onSelectItemRequest(items.firstOrNull()) },
    onMoveLastRequest = { onSelectItemRequest(items.lastOrNull()) },
    onConfirmSelection = { onConfirmSelection(items.find { it.getItemId() == selectedId }) },
    onCancelSelection = onCancelSelection,
    keyEventType = keyEventType,
)

fun KeyEvent.handleSelectionKeyEvent(
    keyEventType: KeyEventType = KeyEventType.KeyDown,
    onMoveUpRequest: () -> Unit,
    onMoveDownRequest: () -> Unit,
    onMoveLeftRequest: () -> Unit,
    onMoveRightRequest: () -> Unit,
    onMoveFirstRequest: () -> Unit,
    onMoveLastRequest: () -> Unit,
    onConfirmSelection: () -> Unit,
    onCancelSelection: () -> Unit,
): Boolean {
    return when {
        // Events of any other type, such as KeyUp under the KeyDown default, return false before
        // any key is checked.
        type != keyEventType -> false
        key == Key.DirectionDown -> {
            onMoveDownRequest().let { true }
        }

        key == Key.DirectionRight -> {
            onMoveRightRequest().let { true }
        }

        key == Key.DirectionUp -> {
            onMoveUpRequest().let { true }
        }

        key == Key.DirectionLeft -> {
            onMoveLeftRequest().let { true }
        }

        // On an empty list, firstOrNull and lastOrNull make the callback receive null.
        key == Key.PageUp || key == Key.MoveHome -> {
            onMoveFirstRequest().let { true }
        }

        key == Key.PageDown || key == Key.MoveEnd -> {
            onMoveLastRequest().let { true }
        }

        key == Key.Escape -> {
            onCancelSelection().let { true }
        }

        else -> {
            // Only keys not matched above reach this call. Enter or NumPadEnter confirms the
            // selection, and any other key returns false so the event can propagate.
            handleEntersKeyEvent(keyEventType = keyEventType) {
                onConfirmSelection()
            }
        }
    }
}

fun KeyEvent.handleEntersKeyEvent(keyEventType: KeyEventType = KeyEventType.KeyDown, onEnterPressed: () -> Unit): Boolean {
    return when {
        type != keyEventType -> false
        key == Key.Enter || key == Key.NumPadEnter -> {
            onEnterPressed()
            true
        }

        else -> {
            false
        }
    }
}

// Selects the previous item, wrapping around to the last one; with no current selection the last item is chosen.
private fun <T, I> selectAbove(
    items: List<T>,
    selectedId: I?,
    onSelectItemRequest: (item: T?) -> Unit,
    getItemId: T.() -> I?,
) {
    // Example with ids [a, b, c] and a selected: the index is 0, and 0 - 1 = -1 fails takeIf, so
    // it falls back to lastIndex 2, which is c. On an empty list, lastIndex is -1, so getOrNull
    // yields null.
    val currentIndex = items.indexOfFirst { it.getItemId() == selectedId }
    items.getOrNull((if (selectedId == null || currentIndex == -1) items.lastIndex else currentIndex - 1).takeIf { it >= 0 } ?: items.lastIndex)
        .also { onSelectItemRequest(it) }
}

// Selects the next item, wrapping around to the first one; with no current selection the first item is chosen.
private fun <T, I> selectUnder(
    items: List<T>,
    selectedId: I?,
    onSelectItemRequest: (item: T?) -> Unit,
    getItemId: T.() -> I?,
) {
    // Example with ids [a, b, c] and c selected: the index is 2, and 3 exceeds lastIndex, so it
    // falls back to 0, which is a. On an empty list, getOrNull(0) yields null.
    val currentIndex = items.indexOfFirst { it.getItemId() == selectedId }
    items.getOrNull((if (selectedId == null || currentIndex == -1) 0 else currentIndex + 1).takeIf { it <= items.lastIndex } ?: 0)
        .also(onSelectItemRequest)
}
