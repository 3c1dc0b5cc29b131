/*
 * Shows the breeds as centered rows with the keyword highlighted, picks out the row whose id
 * equals selectedBreedId, and reports taps on a row through onClick. The selected row's position
 * and a remembered lambda that builds the rows are passed to LazyColumnAnimatedSelected, and the
 * display names come from the injected StringsRepository.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.shared.utils.indexOfFirstOrNull
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.models.repository.StringsRepository

@Composable
internal fun BreedsListView(
    modifier: Modifier = Modifier,
    breedsList: List<Breed>,
    selectedBreedId: Int?,
    keyword: String,
    onClick: (Breed) -> Unit,
) {
    val stringsRepository = koinInject<StringsRepository>()

    // The null check means no row counts as selected when there is no selection.
    val isSelectedBreed = remember(selectedBreedId) {
        { breed: Breed ->
            selectedBreedId != null && breed.id == selectedBreedId
        }
    }
    // This is the position of the selected breed in breedsList, so LazyColumnAnimatedSelected
    // knows which row is selected.
    val selectedIndex = breedsList.indexOfFirstOrNull(isSelectedBreed)

    // The keys cover every value the lambda reads, so a new list, selection, callback, repository
    // or keyword builds new rows instead of keeping stale ones.
    val content = remember(breedsList, selectedBreedId, onClick, stringsRepository, keyword) {
        { scope: LazyListScope ->
            scope.items(breedsList.size) { index ->
                val breed = breedsList[index]
                val isSelected = selectedBreedId != null && breed.id == selectedBreedId

                // Color.Unspecified leaves rows that are not selected with their default colours.
                val backgroundColor = if (isSelected) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    Color.Unspecified
                }

                // Keying on onClick and breed keeps the same click lambda for a row across
                // recompositions.
                val onBreedClick = remember(onClick, breed) {
                    { onClick(breed) }
                }

                val textColor = if (isSelected) {
                    MaterialTheme.colorScheme.onSecondaryContainer
                } else {
                    Color.Unspecified
                }

                val fontWeight = if (isSelected) {
                    FontWeight.Bold
                } else {
                    FontWeight.Normal
                }

                val breedName = stringsRepository.getBreed(breed)

                // The clip comes before the background so the highlight has rounded corners, and
                // the padding comes after clickable so the padded area also responds to taps.
                HighlightedText(
                    text = breedName,
                    color = textColor,
                    fontWeight = fontWeight,
                    keyword = keyword,
                    modifier = Modifier
                        .fillParentMaxWidth()
                        .clip(MaterialTheme.shapes.medium)
                        .background(backgroundColor)
                        .clickable(onClick = onBreedClick)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("breedsListItemTestTag"),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    LazyColumnAnimatedSelected(
        modifier = modifier,
        selectedIndex = selectedIndex,
        content = content,
    )
}
