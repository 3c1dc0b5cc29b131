package vet.inpulse.app.chat.views.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/**
 * Web addresses (http://, https:// or www.) and mentions (@name) in a message.
 */
private val linkOrMentionRegex = Regex("""(https?://\S+|www\.\S+)|(@\w+)""")

/**
 * The message text with its links and mentions marked: each link carries a "LINK" annotation
 * holding the address, each mention a "PERSON" annotation holding the name without the "@". Links
 * are underlined, mentions are bold, in the primary colour on others' messages.
 */
@Composable
internal fun messageFormatter(
    text: String,
    isUserMe: Boolean,
): AnnotatedString {
    val highlightColor = if (isUserMe) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary
    return buildAnnotatedString {
        var position = 0
        // Matches come in text order and never overlap, so position only moves forward; text
        // between matches is appended unstyled.
        linkOrMentionRegex.findAll(text).forEach { match ->
            append(text.substring(position, match.range.first))
            // Group 1 is set only for a link; a mention leaves it null and takes the else branch.
            val link = match.groups[1]?.value
            if (link != null) {
                pushStringAnnotation(tag = "LINK", annotation = link)
                withStyle(SpanStyle(color = highlightColor, textDecoration = TextDecoration.Underline)) {
                    append(link)
                }
            } else {
                pushStringAnnotation(tag = "PERSON", annotation = match.value.removePrefix("@"))
                withStyle(SpanStyle(color = highlightColor, fontWeight = FontWeight.Bold)) {
                    append(match.value)
                }
            }
            // Pops the annotation pushed in either branch; withStyle has already popped its own
            // style.
            pop()
            // range.last is inclusive, hence the +1. For "hi @bo!" the match spans 3..5, so
            // position becomes 6.
            position = match.range.last + 1
        }
        append(text.substring(position))
    }
}

/**
 * Whether the jump-to-bottom button is shown.
 */
internal enum class Visibility {
    VISIBLE,
    GONE,
}

/**
 * Scrolls, animated, to the last item of the list; an empty list stays where it is.
 */
internal suspend fun LazyListState.scrollToEnd() {
    val lastIndex = layoutInfo.totalItemsCount - 1
    if (lastIndex >= 0) {
        animateScrollToItem(lastIndex)
    }
}
