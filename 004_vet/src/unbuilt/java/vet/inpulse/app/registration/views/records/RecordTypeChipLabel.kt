package vet.inpulse.app.registration.views.records

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordType

/**
 * Chip label showing the record type name, with [keyword] highlighted in the
 * content color of the chip for that [RecordType].
 */
@Composable
internal fun RecordTypeChipLabel(
    getTypeName: (RecordType) -> String,
    recordItem: RecordItem,
    keyword: String,
) {
    // The highlight color comes from the same chip defaults as the chip itself, so the matched
    // keyword is drawn in that record type's chip content color rather than a fixed theme color.
    HighlightedText(
        text = getTypeName(recordItem.recordType),
        keyword = keyword,
        style = MaterialTheme.typography.bodyMedium,
        highlightedColor = getChipsDefaults(recordItem.recordType).contentColor,
    )
}
