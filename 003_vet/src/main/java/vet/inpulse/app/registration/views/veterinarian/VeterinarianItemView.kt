/*
 * Draws one veterinarian as a selectable card for a list. The top row shows the name and, when
 * present, the professional registration value, with the search keyword highlighted in both. A
 * second row shows a sync-failed tag whenever the veterinarian carries a sync error. Both optional
 * pieces animate in and out as their conditions change, and the preview function renders a sample
 * entry.
 */
package vet.inpulse.app.registration.views.veterinarian

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.core.models.model.Veterinarian
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.sync_failed

/**
 * The caller's modifier goes on the inner Column rather than the card, and the same keyword is
 * passed to every highlighted text.
 */
@Composable
fun VeterinarianItemView(
    modifier: Modifier = Modifier,
    veterinarian: Veterinarian,
    keyword: String = "",
    isSelected: Boolean = false,
) {
    SelectableCardView(
        isSelected = isSelected
    ) {
        // The 52 dp minimum height and centered arrangement keep the card's size steady when the
        // status row below holds nothing.
        Column(
            modifier = modifier.heightIn(min = 52.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The name takes weight 1 so it fills the width left beside the registration, and
                // it is cut to one ellipsized line.
                HighlightedText(
                    text = veterinarian.name,
                    keyword = keyword,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // A null registration, a null value or a blank value all count as absent; for
                // example, a value of "  " gives false and hides the registration text.
                val hasRegistration = !veterinarian.professionalRegistration?.value.isNullOrBlank()

                // The content lambda reads its own argument rather than the outer flag, so during
                // a transition the outgoing frame keeps showing its old state.
                AnimatedContent(hasRegistration) {
                    if (it) {
                        HighlightedText(
                            text = veterinarian.professionalRegistration?.value ?: "-",
                            keyword = keyword,
                            modifier = Modifier.weight(0.6f),
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Any non-null sync error shows the tag, and the end-arranged row keeps it at the
                // right edge.
                AnimatedVisibility(veterinarian.syncError != null) {
                    StatusTag(
                        text = stringResource(Res.string.sync_failed)
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalUuidApi::class)
@Preview
@Composable
fun VeterinarianItemViewPreview() {
    // The sample has no registration and no sync error, so only the name row appears, with "John"
    // highlighted.
    MaterialTheme {
        VeterinarianItemView(
            modifier = Modifier,
            veterinarian = Veterinarian(
                name = "Dr. John Doe",
                professionalRegistration = null,
                email = null,
                phoneNumbers = emptyList(),
                signatureUrl = null,
                id = Uuid.random(),
                deleted = false,
                lastModified = 0L,
                serverSyncTime = 0L,
                syncError = null,
                extraData = null,
                userId = null,
            ),
            keyword = "John"
        )
    }
}
