/*
 * Keeps an undo/redo history of TextFieldValue snapshots for a markdown editor and sends text
 * transforms to the editor through handler. The editor reports each new value to recordHistory.
 * Undo and redo move snapshots between the two stacks and then push the chosen value back through
 * handler. Consecutive single-character edits can merge into one undo step. canUndo and canRedo
 * are Compose state that mirror whether each stack is non-empty.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.collections.ArrayDeque
import kotlin.math.abs

class MarkdownEditController {
    /**
     * Set by the editor; until then it is a no-op, so apply, undo and redo change no visible text.
     */
    internal var handler: ((TextFieldValue) -> TextFieldValue) -> Unit = {}
    internal var focusRequester: FocusRequester? = null

    private val undoStack = ArrayDeque<TextFieldValue>()
    private val redoStack = ArrayDeque<TextFieldValue>()
    /**
     * Latest recorded value; while it is null, undo and redo return null.
     */
    private var current: TextFieldValue? = null
    private var isRestoring = false
    private var canCoalesce = false

    var canUndo by mutableStateOf(false)
        private set

    var canRedo by mutableStateOf(false)
        private set

    fun apply(transform: (TextFieldValue) -> TextFieldValue) {
        handler(transform)
    }

    fun recordHistory(value: TextFieldValue, coalesce: Boolean) {
        if (isRestoring) return

        val previous = current
        // The first value only seeds current and creates no undo step.
        if (previous == null) {
            current = value
            return
        }

        val textChanged = previous.text != value.text
        if (!textChanged) {
            current = value
            canCoalesce = false
            return
        }

        // "ab" to "abc" differs by 1 and may merge; pasting three characters differs by 3 and
        // always starts a new step.
        val singleCharChange = abs(previous.text.length - value.text.length) == 1
        val shouldCoalesce = coalesce && canCoalesce && singleCharChange

        // While merging, previous is not pushed, so the step still points at the text from before
        // the run began.
        if (!shouldCoalesce) {
            undoStack.addLast(previous)
            redoStack.clear()
        }

        // Typing whitespace ends the current coalesced word, so the next edit starts a new undo step
        val isWordBoundary = if (value.text.length == previous.text.length + 1) {
            // After a one-character insert the caret sits just past it, so typing a space into
            // "ab" gives caret 3 and checks text[2].
            val boundaryIndex = value.selection.start
            boundaryIndex in 1..value.text.length &&
                value.text[boundaryIndex - 1].isWhitespace()
        } else {
            false
        }

        // The whitespace itself joins the current step; only the next edit starts a new one.
        canCoalesce = coalesce && singleCharChange && !isWordBoundary

        current = value
        updateFlags()
    }

    fun undo(): TextFieldValue? {
        val currentValue = current ?: return null
        if (undoStack.isEmpty()) return null

        val previousValue = undoStack.removeLast()
        redoStack.addLast(currentValue)

        current = previousValue
        canCoalesce = false
        restore(previousValue)
        updateFlags()
        return previousValue
    }

    fun redo(): TextFieldValue? {
        val currentValue = current ?: return null
        if (redoStack.isEmpty()) return null

        val nextValue = redoStack.removeLast()
        undoStack.addLast(currentValue)

        current = nextValue
        canCoalesce = false
        restore(nextValue)
        updateFlags()
        return nextValue
    }

    fun resetHistory(value: TextFieldValue) {
        undoStack.clear()
        redoStack.clear()
        current = value
        canCoalesce = false
        updateFlags()
    }

    private fun restore(value: TextFieldValue) {
        // recordHistory calls made while the restored value goes through handler are ignored, and
        // finally clears the flag even if handler throws.
        isRestoring = true
        try {
            handler { value }
        } finally {
            isRestoring = false
        }
    }

    private fun updateFlags() {
        canUndo = undoStack.isNotEmpty()
        canRedo = redoStack.isNotEmpty()
    }
}
