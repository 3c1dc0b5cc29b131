/*
 * Builds a two-row card for a PatientItem. isSelected is passed to SelectableCardView, and the
 * caller's modifier goes on the inner column, not on the card. Every text goes through
 * HighlightedText with the search keyword, and a null keyword becomes an empty string. The sync
 * badge is the last child of the second row and animates in and out as the sync error appears or
 * clears.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.empty_owner

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.core.models.model.PatientItem

/**
 * One patient row: name and species icon on the first line, owner and breed (or species) on the
 * second, with a badged sync-problem icon while the patient has a sync error. Name and owner are
 * highlighted with the search keyword.
 *
 * isEditable is taken for the callers' sake; this row looks the same either way.
 */
@Composable
fun PatientItemView(
    modifier: Modifier = Modifier,
    patient: PatientItem,
    keyword: String? = "",
    isSelected: Boolean = false,
    isEditable: Boolean = false,
) {
    // Because the modifier is applied to the Column, padding or size given by the caller acts
    // inside the selectable card.
    SelectableCardView(isSelected = isSelected) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The name has weight 1f, so it takes all the width left after the fixed 18 dp icon.
            // It is cut to one ellipsized line.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HighlightedText(
                    text = patient.name,
                    keyword = keyword ?: "",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The icon is looked up even when species is null. In that case the content
                // description is null.
                Icon(
                    imageVector = patient.species.getKnowableSpeciesIcon(),
                    contentDescription = patient.species?.name,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no owner, the empty_owner resource text is shown, and it is highlighted
                // against the keyword like any other text.
                HighlightedText(
                    text = patient.ownerName ?: stringResource(Res.string.empty_owner),
                    keyword = keyword ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Falls back from breed to species name to an empty string. With weights 1 and
                // 0.6, the owner gets 1/1.6 (about 62%) of the width left after the badge, and
                // this text gets about 38%.
                HighlightedText(
                    text = patient.breed?.name ?: patient.species?.name ?: "",
                    keyword = keyword ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.End,
                    modifier = Modifier.weight(0.6f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Appears and disappears with animation as syncError switches between null and
                // non-null.
                AnimatedVisibility(
                    visible = patient.syncError != null,
                    content = PatientItemViewContents.syncErrorBadge,
                )
            }
        }
    }
}
