/*
 * Renders one phrase-bank entry as a selectable card. The public composable passes isSelected to
 * SelectableCardView and the rest to a private content composable. The content stacks a row
 * holding a bordered tag chip above the phrase text, in which HighlightedText marks the keyword.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.core.models.phraseBank.PhraseBankItem

/**
 * keyword defaults to an empty string but may also be null; either value reaches HighlightedText
 * unchanged.
 */
@Composable
fun PhraseBankItemView(
    modifier: Modifier = Modifier,
    phraseItem: PhraseBankItem,
    keyword: String? = "",
    isSelected: Boolean
) {
    SelectableCardView(
        isSelected = isSelected
    ) {
        // The caller's modifier is applied to the content Column rather than to
        // SelectableCardView, so size or padding set by callers shapes the content inside the
        // card.
        PhraseBankItemViewContent(
            modifier = modifier,
            phraseItem = phraseItem,
            keyword = keyword
        )
    }
}

@Composable
private fun PhraseBankItemViewContent(
    modifier: Modifier,
    phraseItem: PhraseBankItem,
    keyword: String?
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            InpFilterChipView(
                {
                    val boldStyle = SpanStyle(fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    // AnimatedContent compares successive phraseItem values by equality and
                    // animates the chip label when a different item arrives.
                    AnimatedContent(phraseItem) {
                        // Only the V1 branch draws a label, so for any other item type the chip
                        // stays empty.
                        when (it) {
                            is PhraseBankItem.V1 -> {
                                // Items without a tag show an empty chip
                                if (it.tag == null) return@AnimatedContent
                                // Only the ": " separator is bold; the tag follows in the plain
                                // labelSmall style, so a tag "Cardio" reads ": Cardio".
                                Text(
                                    buildAnnotatedString {
                                        withStyle(style = boldStyle) {
                                            append(": ")
                                        }
                                        append(it.tag)
                                    },
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                },
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            )
        }
        // The phrase is cut to three lines with an ellipsis, and the keyword is passed on even
        // when it is null or empty.
        HighlightedText(
            text = phraseItem.phrase,
            keyword = keyword,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            textStyle = MaterialTheme.typography.bodyMedium
        )
    }
}
