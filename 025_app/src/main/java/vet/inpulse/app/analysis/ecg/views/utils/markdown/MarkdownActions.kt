package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Pure text operations for the description toolbar.
 *
 * Every action is a `TextFieldValue -> TextFieldValue` transform: text + selection + updated cursor/selection, nothing else.
 */
object MarkdownActions {

    /** Heading and unordered/ordered list prefix whole lines. */
    fun applyHeading(value: TextFieldValue): TextFieldValue = applyLinePrefixToggle(value, "### ")
    fun applyUnorderedList(value: TextFieldValue): TextFieldValue = applyLinePrefixToggle(value, "- ")
    fun applyOrderedList(value: TextFieldValue): TextFieldValue = applyOrderedListToggle(value)

    /** Bold/italic wrap the selection (if the selection is already surrounded by the delimiters, they get stripped). */
    fun applyBold(value: TextFieldValue): TextFieldValue = applyWrapToggle(value, "**")
    fun applyItalic(value: TextFieldValue): TextFieldValue = applyWrapToggle(value, "_")

    /**
     * Horizontal rule inserted as its own block on a separate line.
     * The cursor lands right after the inserted block.
     */
    fun applyDivider(value: TextFieldValue): TextFieldValue {
        val text = value.text
        val (start, end) = value.selection.minMax
        // The leading newline is added only when the rule would otherwise join the end of a
        // non-empty line. The trailing one is skipped when a newline already follows.
        val prefix = if (start == 0 || text[start - 1] == '\n') "" else "\n"
        val suffix = if (end < text.length && text[end] == '\n') "" else "\n"
        val insert = "$prefix***$suffix"
        val newText = text.substring(0, start) + insert + text.substring(end)
        val cursor = start + insert.length
        return TextFieldValue(newText, TextRange(cursor))
    }

    /**
     * 2×2 pipe table, inserted as its own block.
     * The labels arrive already localized from the UI.
     */
    fun applyTable(value: TextFieldValue, headerLabel: String, cellLabel: String): TextFieldValue {
        val text = value.text
        val (start, end) = value.selection.minMax

        // Table must start on its own line, with a blank line before it so the parser recognizes it
        val prefix = when {
            start == 0 -> ""
            text[start - 1] != '\n' -> "\n\n"
            start >= 2 && text[start - 2] == '\n' -> ""
            else -> "\n"
        }
        val firstHeader = "$headerLabel 1"
        val tableBlock = buildString {
            append("| ").append(firstHeader).append(" | ").append(headerLabel).append(" 2 |\n")
            append("| --- | --- |\n")
            append("| ").append(cellLabel).append(" | ").append(cellLabel).append(" |\n")
            append("| ").append(cellLabel).append(" | ").append(cellLabel).append(" |")
        }
        val suffix = if (end < text.length && text[end] == '\n') "" else "\n"

        val insert = prefix + tableBlock + suffix
        val newText = text.substring(0, start) + insert + text.substring(end)
        // Select the text of the first header cell
        val firstCell = start + prefix.length + 2
        return TextFieldValue(newText, TextRange(firstCell, firstCell + firstHeader.length))
    }

    /**
     * Inserts literal text at the selection position or, if a non-empty selection exists, replaces it.
     * Cursor lands right after the inserted text.
     */
    fun applyInsertText(value: TextFieldValue, text: String): TextFieldValue {
        val source = value.text
        val (start, end) = value.selection.minMax
        val newText = source.substring(0, start) + text + source.substring(end)
        return TextFieldValue(newText, TextRange(start + text.length))
    }

    /**
     * Continues list prefixes on Enter: when input added exactly one newline and the line above the cursor is a list item,
     * inserts the same prefix (ordered lists renumber). When the list item is empty, Enter jumps out of the list (prefix removed).
     * Returns null when the edit is not a plain newline.
     */
    fun autoContinueListOnEnter(old: TextFieldValue, new: TextFieldValue): TextFieldValue? {
        val oldText = old.text
        val newText = new.text
        // Only an edit that grew the text by exactly one character can be a single typed newline;
        // pastes, deletions and longer autocorrect replacements fall through with null.
        if (newText.length != oldText.length + 1) return null
        val cursor = new.selection.start
        if (cursor != new.selection.end || cursor <= 0 || cursor > newText.length) return null
        if (newText[cursor - 1] != '\n') return null
        // Everything else matches the old text
        if (oldText != newText.substring(0, cursor - 1) + newText.substring(cursor)) return null

        // The search starts at cursor - 2 because cursor - 1 in the old text is where the newline
        // went. For "a\n- x" with Enter at the end (cursor 6 in the new text), the search starts
        // at 4, finds '\n' at 1, and the line starts at 2.
        val lineStart = if (cursor < 2) 0 else oldText.lastIndexOf('\n', startIndex = cursor - 2).let { if (it < 0) 0 else it + 1 }
        val line = oldText.substring(lineStart, cursor - 1)
        // Only "- ", "* " and "N. " at the very start of the line count, so indented items and
        // "### " headings never continue.
        val prefix = listPrefixRegex.find(line)?.value ?: return null

        return if (line.substring(prefix.length).isEmpty()) {
            // Empty list item + Enter => leaving the list: remove the prefix
            val stripped = newText.substring(0, lineStart) + newText.substring(lineStart + prefix.length)
            // The prefix sits before the cursor on the same line, so the cursor moves left by
            // exactly its length. The newline just typed stays, which leaves an empty line under
            // the text.
            TextFieldValue(stripped, TextRange(cursor - prefix.length))
        } else {
            val nextPrefix = nextListPrefix(prefix)
            val inserted = newText.substring(0, cursor) + nextPrefix + newText.substring(cursor)
            TextFieldValue(inserted, TextRange(cursor + nextPrefix.length))
        }
    }

    private fun nextListPrefix(prefix: String): String {
        // Bullet prefixes come back unchanged. "9. " becomes "10. ", because the number is
        // reparsed and not compared as text.
        val ordered = Regex("^(\\d+)\\. $").find(prefix) ?: return prefix
        return "${ordered.groupValues[1].toInt() + 1}. "
    }

    /**
     * Link inserts `[text](url)` template.
     * With a selection, the selection becomes the link text and the `url` part gets selected;
     * without a selection the cursor lands inside `[]`.
     */
    fun applyLink(value: TextFieldValue): TextFieldValue {
        val text = value.text
        val (start, end) = value.selection.minMax
        return if (start == end) {
            val insert = "[](url)"
            val newText = text.substring(0, start) + insert + text.substring(end)
            TextFieldValue(newText, TextRange(start + 1))
        } else {
            val selected = text.substring(start, end)
            val insert = "[$selected](url)"
            val newText = text.substring(0, start) + insert + text.substring(end)
            // For "ab" selected at 0 the result is "[ab](url)". urlStart = 0 + 2 + 3 = 5, and the
            // range 5..8 covers "url".
            val urlStart = start + selected.length + 3 // 1 for '[' + selection + "]("
            TextFieldValue(newText, TextRange(urlStart, urlStart + 3))
        }
    }

    /**
     * Wraps the selection in the delimiter; toggles it off if the same delimiters already wrap the selection.
     * With an empty selection inserts a pair and puts the cursor in the middle.
     */
    private fun applyWrapToggle(value: TextFieldValue, delimiter: String): TextFieldValue {
        val text = value.text
        val (start, end) = value.selection.minMax
        val d = delimiter.length

        // Both the text just outside the selection and the delimiter length are checked, so the
        // substring calls never go out of bounds near the text edges.
        val leftOk = start >= d && text.substring(start - d, start) == delimiter
        val rightOk = end + d <= text.length && text.substring(end, end + d) == delimiter

        // The toggle strips only when real text is selected. An empty selection between "**" and
        // "**" inserts another pair and does not remove the existing one.
        if (start != end && leftOk && rightOk) {
            val newText = text.substring(0, start - d) + text.substring(start, end) + text.substring(end + d)
            return TextFieldValue(newText, TextRange(start - d, end - d))
        }
        if (start == end) {
            val newText = text.substring(0, start) + delimiter + delimiter + text.substring(end)
            return TextFieldValue(newText, TextRange(start + d))
        }
        val selected = text.substring(start, end)
        val newText = text.substring(0, start) + delimiter + selected + delimiter + text.substring(end)
        return TextFieldValue(newText, TextRange(start + d, end + d))
    }

    /**
     * Toggles a line prefix for every line that selection touches (or only the line with the cursor when empty).
     * If every affected line had the prefix, everything gets stripped; otherwise every line gets it.
     */
    private fun applyLinePrefixToggle(value: TextFieldValue, prefix: String): TextFieldValue {
        val text = value.text
        val (selStart, selEnd) = value.selection.minMax

        // The range widens to whole lines. selStart - 1 keeps a cursor sitting right after a '\n'
        // on its own line, not on the line before it.
        val firstLineStart = if (selStart == 0) 0 else text.lastIndexOf('\n', selStart - 1).let { if (it < 0) 0 else it + 1 }
        // When the selection ends exactly at a '\n', indexOf finds that same newline, so the line
        // after it is not included.
        val lastLineEnd = text.indexOf('\n', selEnd.coerceAtMost(text.length)).let { if (it < 0) text.length else it }

        val affectedText = text.substring(firstLineStart, lastLineEnd)
        val lines = affectedText.split('\n')
        // Prefixing is all or nothing. A mix of prefixed and plain lines gets the prefix added to
        // the missing ones and never stripped, so the toggle always makes the lines uniform.
        val allHavePrefix = lines.all { it.startsWith(prefix) }

        val transformed = if (allHavePrefix) {
            lines.map { it.removePrefix(prefix) }
        } else {
            lines.map { if (it.startsWith(prefix)) it else prefix + it }
        }

        // Shift the selection by how much the text preceding it changed
        val firstLineDelta = transformed[0].length - lines[0].length
        val totalDelta = transformed.sumOf { it.length } - lines.sumOf { it.length }

        val newAffected = transformed.joinToString("\n")
        val newText = text.substring(0, firstLineStart) + newAffected + text.substring(lastLineEnd)
        // The clamp keeps the start from moving left past the line start when a removed prefix lay
        // partly inside the selection.
        val newSelStart = (selStart + firstLineDelta).coerceAtLeast(firstLineStart).coerceAtMost(newText.length)
        val newSelEnd = (selEnd + totalDelta).coerceAtLeast(newSelStart).coerceAtMost(newText.length)

        return TextFieldValue(newText, TextRange(newSelStart, newSelEnd))
    }

    /**
     * Same as the line toggle above, except the new prefix continues the ordered series across lines ("1.", "2.", ...).
     * If every affected line was already an ordered item, it strips instead.
     */
    private fun applyOrderedListToggle(value: TextFieldValue): TextFieldValue {
        val text = value.text
        val (selStart, selEnd) = value.selection.minMax

        val firstLineStart = if (selStart == 0) 0 else text.lastIndexOf('\n', selStart - 1).let { if (it < 0) 0 else it + 1 }
        val lastLineEnd = text.indexOf('\n', selEnd.coerceAtMost(text.length)).let { if (it < 0) text.length else it }

        val affectedText = text.substring(firstLineStart, lastLineEnd)
        val lines = affectedText.split('\n')
        // The check uses the ordered pattern, not one fixed prefix, so "3. " and "10. " both count
        // as ordered items.
        val allAreOrdered = lines.all { orderedRegex.containsMatchIn(it) }

        val transformed = if (allAreOrdered) {
            lines.map { it.replaceFirst(orderedRegex, "") }
        } else {
            // Numbering always restarts at 1 for the affected lines and ignores any list items
            // above the selection. Existing numbers are rewritten so the series stays continuous.
            lines.mapIndexed { index, line ->
                val prefix = "${index + 1}. "
                if (orderedRegex.containsMatchIn(line)) line.replaceFirst(orderedRegex, prefix)
                else prefix + line
            }
        }

        val firstLineDelta = transformed[0].length - lines[0].length
        val totalDelta = transformed.sumOf { it.length } - lines.sumOf { it.length }

        val newAffected = transformed.joinToString("\n")
        val newText = text.substring(0, firstLineStart) + newAffected + text.substring(lastLineEnd)
        val newSelStart = (selStart + firstLineDelta).coerceAtLeast(firstLineStart).coerceAtMost(newText.length)
        val newSelEnd = (selEnd + totalDelta).coerceAtLeast(newSelStart).coerceAtMost(newText.length)

        return TextFieldValue(newText, TextRange(newSelStart, newSelEnd))
    }

    /**
     * This is checked against a single line, so '^' means the start of that line.
     */
    private val listPrefixRegex = Regex("^(- |\\* |(\\d+)\\. )")

    private val orderedRegex = Regex("^\\d+\\. ")

    /**
     * This orders the selection so that a backwards selection, with start after end, still slices
     * the text correctly.
     */
    private val TextRange.minMax: Pair<Int, Int>
        get() = if (start <= end) start to end else end to start
}
