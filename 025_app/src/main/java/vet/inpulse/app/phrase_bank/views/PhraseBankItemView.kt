/*
 * Renders one phrase-bank entry as a selectable card: an optional tag inside a tooltip, a single
 * row of colored label chips, and the phrase text with keyword highlighting. PhraseBankItemView
 * supplies the card and hands its modifier and keyword to the private content function. That
 * function reads tag and labels from the toV2 form of the item but takes the displayed text from
 * the item itself. Labels that do not fit on one line collapse into an overflow chip that shows
 * how many are hidden.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ContextualFlowRow
import androidx.compose.foundation.layout.ContextualFlowRowOverflow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.conclusion
import zalnenex.app.generated.resources.info_telemedicine
import zalnenex.app.generated.resources.tag_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel
import vet.inpulse.core.models.phraseBank.toV2

/**
 * Has no else branch, so a new PhraseLabel value stops this from compiling until it gets a color.
 * The same holds for displayPhraseLabelName.
 */
fun labelColor(label: PhraseLabel): Color = when (label) {
    PhraseLabel.COMMENTS -> Color(0xFF5B8DEF)
    PhraseLabel.CONCLUSION -> Color(0xFF8B5CF6)
    PhraseLabel.INFO_TELEMEDICINE -> Color(0xFF10B981)
}

/**
 * Must be called during composition, because stringResource is composable. It returns the
 * localized name used as chip text.
 */
@Composable
fun displayPhraseLabelName(label: PhraseLabel): String = when (label) {
    PhraseLabel.CONCLUSION -> stringResource(Res.string.conclusion)
    PhraseLabel.COMMENTS -> stringResource(Res.string.comments_text)
    PhraseLabel.INFO_TELEMEDICINE -> stringResource(Res.string.info_telemedicine)
}

/**
 * The modifier is applied to the inner Column, not to the card. Selection styling is left entirely
 * to SelectableCardView.
 */
@Composable
fun PhraseBankItemView(
    modifier: Modifier = Modifier,
    phraseItem: PhraseBankItem,
    keyword: String? = "",
    isSelected: Boolean,
) {
    SelectableCardView(
        isSelected = isSelected,
    ) {
        PhraseBankItemViewContent(modifier, phraseItem, keyword)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PhraseBankItemViewContent(
    modifier: Modifier,
    phraseItem: PhraseBankItem,
    keyword: String?,
) {
    // Only tag and labels come from this converted value. The highlighted text below still reads
    // phraseItem.phrase.
    val phrase = phraseItem.toV2()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // A null tag renders nothing, so no tooltip or blank line appears.
        phrase.tag?.let { tag ->
            InpTooltipView(
                contentDescription = stringResource(Res.string.tag_text),
            ) {
                Text(
                    tag,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        val labels = phrase.labels
        // Skipping an empty list keeps the Column from adding spacing around a row with no chips.
        if (labels.isNotEmpty()) {
            // maxLines = 1 keeps every card to one chip row, however many labels the item has.
            ContextualFlowRow(
                itemCount = labels.size,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                maxLines = 1,
                overflow = ContextualFlowRowOverflow.expandIndicator {
                    // The count is computed inside the overflow scope. For example, with 5 labels
                    // of which 3 fit, the chip reads "+2".
                    OverflowLabelChip(totalItemCount - shownItemCount)
                }
            ) { index ->
                LabelChip(labels[index])
            }
        }
        // A null keyword becomes an empty string here. The phrase is cut to three lines with an
        // ellipsis.
        HighlightedText(
            phraseItem.phrase,
            keyword.orEmpty(),
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
    }
}

@Composable
fun LabelChip(label: PhraseLabel) {
    // The chip text is always white, whatever the theme, so it relies on these fixed background
    // colors for contrast.
    val bgColor = labelColor(label)
    Surface(
        shape = MaterialTheme.shapes.small,
        color = bgColor,
        content = {
            Text(
                text = displayPhraseLabelName(label),
                color = Color.White,
                modifier = Modifier.padding(horizontal = 8.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    )
}

/**
 * A count of zero or less hides the number, and the icon is optional. With neither, the chip is
 * only horizontal padding.
 */
@Composable
fun OverflowLabelChip(count: Int, onClick: (() -> Unit)? = null, icon: ImageVector? = null) {
    val content = @Composable {
        Row (
            modifier = Modifier
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (count > 0) {
                Text(
                    text = "+$count",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (icon != null) {
                Icon(icon, null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    // Two branches are needed because only the onClick overload of Surface is clickable. Without a
    // handler, the chip is a plain, non-interactive surface.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = content
        )
    } else {
        Surface(
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = content
        )
    }
}
