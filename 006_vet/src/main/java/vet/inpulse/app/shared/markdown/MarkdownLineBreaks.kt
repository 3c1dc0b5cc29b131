package vet.inpulse.app.shared.markdown

/**
 * CommonMark treats a single "\n" inside a paragraph as a soft break, which
 * collapses into a space in the rendered HTML. This helper converts soft breaks
 * to hard breaks using the CommonMark backslash form ("\" + "\n") so the
 * markdown renderer produces an "<br>" inside the paragraph instead of a
 * space.
 *
 * Runs of empty lines that sit between content are kept as paragraph
 * separators, with one "<br>" paragraph emitted per empty line in the run.
 * Leading and trailing runs of empty lines are kept as they are.
 *
 * The following lines never receive a trailing backslash, to avoid breaking
 * the meaning of specific block syntax:
 *  * lines inside fenced code blocks ("```" / "~~~"), which are left untouched
 *  * ATX headings ("#" to "######")
 *  * ordered and unordered list items (including nested levels)
 *  * blockquotes (">")
 *  * lines that end with two or more trailing spaces (already hard breaks)
 *  * horizontal rules ("---", "***", "___")
 *  * table rows (lines that contain a pipe character)
 *  * the last line, and lines immediately preceding an empty line, a code
 *    fence or one of the block lines above
 */
fun hardenSoftLineBreaks(markdown: String): String {
    if (markdown.isEmpty()) return markdown

    val lines = markdown.split('\n')

    var inCodeFence = false
    var fenceMarker = ' '
    var fenceLength = 0
    val insideFence = BooleanArray(lines.size)
    for (i in lines.indices) {
        val trimmed = lines[i].trimStart()
        val fenceInfo = fenceInfo(trimmed)
        // Fence lines are marked as inside so they never get a backslash. A closing fence needs
        // the same character and at least the opening length, so "````" is not closed by "```".
        if (fenceInfo != null) {
            insideFence[i] = true
            val (marker, length) = fenceInfo
            if (!inCodeFence) {
                inCodeFence = true
                fenceMarker = marker
                fenceLength = length
            } else if (marker == fenceMarker && length >= fenceLength) {
                inCodeFence = false
            }
        } else {
            insideFence[i] = inCodeFence
        }
    }

    // Strip stale soft-break markers from input first so re-running the
    // algorithm never doubles the backslash.
    val cleaned = Array(lines.size) { index ->
        if (insideFence[index]) lines[index] else stripDanglingHardBreak(lines[index])
    }

    val result = ArrayList<String>(lines.size)
    var i = 0

    while (i < lines.size) {
        if (insideFence[i]) {
            val trimmed = lines[i].trimStart()
            // Fence delimiter lines lose any stale backslash, but body lines are copied exactly as
            // written.
            result.add(if (fenceInfo(trimmed) != null) stripDanglingHardBreak(lines[i]) else lines[i])
            i++
            continue
        }

        val line = cleaned[i]
        if (line.isBlank()) {
            var runLength = 0
            var j = i
            // The run stops at the first fenced line, so a blank line inside a code block never
            // joins a run outside it.
            while (j < lines.size && !insideFence[j] && cleaned[j].isBlank()) {
                runLength++
                j++
            }

            // Only unfenced, non-blank lines count as content, so a run that only sits next to a
            // code fence counts as leading or trailing.
            val hasContentBefore = hasContentInRange(insideFence, cleaned, 0, i)
            val hasContentAfter = hasContentInRange(insideFence, cleaned, j, lines.size)

            // "a\n\n\nb" has a run of 2 and becomes "a", "", "<br>", "", "<br>", "", "b". Each
            // empty line turns into its own "<br>" paragraph.
            if (hasContentBefore && hasContentAfter) {
                result.add("")
                repeat(runLength) {
                    result.add("<br>")
                    result.add("")
                }
            } else {
                repeat(runLength) { result.add("") }
            }
            i = j
            continue
        }

        val trimmed = line.trimStart()
        val isLastLine = i == lines.lastIndex
        val nextInsideFence = !isLastLine && insideFence[i + 1]
        val nextBlank = !isLastLine && cleaned[i + 1].isBlank()
        val nextIsBlockBoundary = !isLastLine && isBlockLine(cleaned[i + 1].trimStart())

        val shouldTerminate =
            !isBlockLine(trimmed) &&
                !isLastLine &&
                !nextInsideFence &&
                !nextBlank &&
                !nextIsBlockBoundary &&
                !endsWithHardBreakSpaces(line)

        // "a\nb" becomes "a\\\nb". The odd trailing backslash was removed in cleaned, so running
        // this twice still adds only one.
        result.add(if (shouldTerminate) "$line\\" else line)
        i++
    }

    return result.joinToString("\n")
}

/**
 * "x\\" loses its backslash. "x\\\\" is an escaped backslash and is kept.
 */
private fun stripDanglingHardBreak(line: String): String {
    if (!line.endsWith("\\")) return line
    var trailingBackslashes = 0
    var idx = line.length - 1
    while (idx >= 0 && line[idx] == '\\') {
        trailingBackslashes++
        idx--
    }
    // An odd number of trailing backslashes means the last one is the soft
    // break marker rather than part of an escaped-backslash sequence.
    return if (trailingBackslashes % 2 == 1) line.substring(0, line.length - 1) else line
}

/**
 * Returns the (fence character, run length) tuple when the trimmed line
 * starts with a CommonMark code fence (three or more backticks or tildes),
 * or null otherwise.
 */
private fun fenceInfo(trimmed: String): Pair<Char, Int>? {
    if (trimmed.isEmpty()) return null
    val marker = trimmed[0]
    if (marker != '`' && marker != '~') return null
    var runLength = 0
    // Only the leading run counts, so "```kotlin" opens a fence. Fewer than three markers is not a
    // fence.
    while (runLength < trimmed.length && trimmed[runLength] == marker) runLength++
    return if (runLength >= 3) Pair(marker, runLength) else null
}

private fun hasContentInRange(
    insideFence: BooleanArray,
    lines: Array<String>,
    fromInclusive: Int,
    untilExclusive: Int,
): Boolean {
    for (k in fromInclusive until untilExclusive) {
        if (!insideFence[k] && lines[k].isNotBlank()) return true
    }
    return false
}

// Lines that should not receive an inserted backslash ending.
// Order is not significant — each check is independent.
private fun isBlockLine(line: String): Boolean =
    when {
        line.isEmpty() -> false
        // A marker needs a following space, so "-5" or "*bold*" is not a list item.
        line.startsWith("- ") || line.startsWith("* ") || line.startsWith("+ ") -> true
        orderedListRegex.containsMatchIn(line) -> true
        isAtxHeading(line) -> true
        line.startsWith(">") -> true
        isHorizontalRule(line) -> true
        // Any pipe counts, including one inside inline code, so such lines never get a backslash.
        line.contains('|') -> true // GFM table rows
        else -> false
    }

/**
 * "1.5 kg" does not match because the "." is followed by "5" and not a space.
 */
private val orderedListRegex = Regex("^\\d+[.)] ")

private fun isAtxHeading(line: String): Boolean {
    var hashes = 0
    while (hashes < line.length && line[hashes] == '#') hashes++
    return hashes in 1..6 && (hashes == line.length || line[hashes] == ' ')
}

private fun isHorizontalRule(line: String): Boolean {
    // Only spaces are removed, so "- - -" is a rule but tab-separated markers are not.
    val trimmed = line.replace(" ", "")
    if (trimmed.length < 3) return false
    val marker = trimmed[0]
    if (marker != '*' && marker != '-' && marker != '_') return false
    return trimmed.all { it == marker }
}

private fun endsWithHardBreakSpaces(line: String): Boolean {
    // CommonMark treats two or more trailing spaces OR a trailing backslash as
    // a hard break. The input is expected to already be free of dangling
    // markers (see `stripDanglingHardBreak` in the main loop), so we only need
    // to detect the pre-existing hard-break spaces case.
    val trailingSpaces = line.length - line.trimEnd().length
    if (trailingSpaces >= 2) return true

    return false
}
