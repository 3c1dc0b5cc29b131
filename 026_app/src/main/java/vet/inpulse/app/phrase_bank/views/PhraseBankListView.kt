package vet.inpulse.app.phrase_bank.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.uuid.Uuid
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.shared.utils.indexOfFirstOrNull
import vet.inpulse.core.models.phraseBank.PhraseBankItem

/**
 * Renders the phrase list with per-item selection and click handling.
 */
@Composable
fun PhraseBankListView(
    modifier: Modifier = Modifier,
    selectedPhraseId: Uuid?,
    phrasesList: List<PhraseBankItem>,
    keyword: String,
    onClick: (item: PhraseBankItem) -> Unit,
    onEditClick: ((item: PhraseBankItem) -> Unit)? = null,
    selectedIds: Set<Uuid> = setOf(),
    isInSelectionMode: Boolean = false,
    onLongClick: ((phrase: PhraseBankItem) -> Unit)? = null,
) {
    // Null when selectedPhraseId is null or not in the current list, such as after filtering by
    // keyword.
    val index: Int? =
        phrasesList.indexOfFirstOrNull { it.id == selectedPhraseId }

    LazyColumnAnimatedSelected(
        index = index,
        modifier = modifier
    ) {
        // Keys are phrase ids, so ids must be unique in phrasesList; a duplicate id throws in
        // LazyColumn. Stable keys keep item state with its phrase when the list is filtered or
        // reordered.
        items(
            count = phrasesList.size,
            key = { phrasesList[it].id }
        ) { itemIndex ->
            PhraseBankItemContent(
                phrasesList = phrasesList,
                isInSelectionMode = isInSelectionMode,
                selectedIds = selectedIds,
                onLongClick = onLongClick,
                onClick = onClick,
                keyword = keyword,
                onEditClick = onEditClick,
                itemIndex = itemIndex
            )
        }
    }
}
