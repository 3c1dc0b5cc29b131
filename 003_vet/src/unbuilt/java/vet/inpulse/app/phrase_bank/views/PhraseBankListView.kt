/*
 * Shows phrase bank items in a lazy column that receives the selected phrase's position, and
 * forwards taps on any row to the caller. Selection is held outside and arrives as an id, which is
 * turned into an index by matching item ids.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.shared.utils.indexOfFirstOrNull
import vet.inpulse.core.models.phraseBank.PhraseBankItem

/**
 * Tapping a row does not change selectedPhraseId here, so the caller must update it from onClick.
 */
@Composable
fun PhraseBankListView(
    modifier: Modifier = Modifier,
    selectedPhraseId: Uuid?,
    phrasesList: List<PhraseBankItem>,
    keyword: String,
    onClick: (PhraseBankItem) -> Unit,
) {
    // This is the index of the first phrase whose id equals selectedPhraseId.
    val selectedIndex = phrasesList.indexOfFirstOrNull { it.id == selectedPhraseId }

    LazyColumnAnimatedSelected(
        modifier = modifier,
        selectedIndex = selectedIndex,
    ) {
        // Items are keyed by id so that animateItem follows each phrase as the list changes, and
        // the ids must be unique. Clipping comes before clickable so the touch feedback keeps the
        // medium shape. Padding comes after clickable, so the padded area also responds to taps.
        items(
            items = phrasesList,
            key = { it.id },
        ) { phrase ->
            PhraseBankItemView(
                modifier = Modifier
                    .animateItem()
                    .fillParentMaxWidth()
                    .heightIn(min = 55.dp, max = 150.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .clickable { onClick(phrase) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                phraseItem = phrase,
                keyword = keyword,
                false,
            )
        }
    }
}
