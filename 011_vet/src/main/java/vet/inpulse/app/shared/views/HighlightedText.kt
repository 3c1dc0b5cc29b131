package vet.inpulse.app.shared.views

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import vet.inpulse.shared.utils.segmentText

/**
 * Text with every match of a search keyword in bold on the primary container colour. Matching
 * ignores case and accents; a blank keyword highlights nothing.
 */
@Composable
fun HighlightedText(
    text: String,
    keyword: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    style: TextStyle = LocalTextStyle.current,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
) {
    // This style is used as a remember key below. SpanStyle compares by value, so equal colours
    // keep the cached text.
    val highlightStyle = SpanStyle(
        fontWeight = FontWeight.Bold,
        background = MaterialTheme.colorScheme.primaryContainer,
    )
    val annotated = remember(text, keyword, highlightStyle) {
        // The ranges index the accent-stripped text, which keeps the length of text written with
        // precomposed accents; anything past the end is cut off.
        val ranges = if (keyword.isBlank()) emptyList() else text.segmentText(keyword)
        buildAnnotatedString {
            // next is the first index not yet appended. A range that starts before it overlaps an
            // earlier one and is skipped.
            var next = 0
            // For a text of length 5, the range 3..7 becomes 3..4. For empty text the end becomes
            // -1, so every range is dropped.
            ranges
                .map { it.first.coerceIn(0, text.length)..it.last.coerceAtMost(text.length - 1) }
                .filter { it.first >= next && it.first <= it.last }
                .forEach { range ->
                    append(text.substring(next, range.first))
                    withStyle(highlightStyle) { append(text.substring(range.first, range.last + 1)) }
                    next = range.last + 1
                }
            // Appends the rest of the text, which is the whole text when there are no ranges.
            append(text.substring(next))
        }
    }
    Text(
        text = annotated,
        modifier = modifier,
        color = color,
        fontWeight = fontWeight,
        style = style,
        textAlign = textAlign,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
    )
}
