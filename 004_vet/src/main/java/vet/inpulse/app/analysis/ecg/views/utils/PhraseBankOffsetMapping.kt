/*
 * Maps cursor offsets for text shown with a hint inserted after position end; offsets inside the
 * hint map back to end, and offsets past it shift left.
 */
package vet.inpulse.app.analysis.ecg.views.utils

import androidx.compose.ui.text.input.OffsetMapping

internal class PhraseBankOffsetMapping(
    private val text: String,
    private val end: Int,
    private val hint: String,
) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int {
        return offset.coerceIn(0, text.length)
    }

    override fun transformedToOriginal(offset: Int): Int {
        return when {
            offset <= end -> offset.coerceIn(0, text.length)
            // With end 4 and a 3-character hint, transformed 6 maps to 4 and transformed 9 maps to
            // 6.
            offset <= end + hint.length -> end
            else -> (offset - hint.length).coerceIn(0, text.length)
        }
    }
}
