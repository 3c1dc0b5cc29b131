/*
 * Shows veterinarians in a LazyColumnAnimatedSelected, marking the row whose id equals
 * selectedVeterinarianId and passing a tapped row's Veterinarian to onClick. The preview renders
 * five entries with nothing selected.
 */
package vet.inpulse.app.registration.views.veterinarian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import org.jetbrains.compose.ui.tooling.preview.Preview
import test.T
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.core.models.model.Veterinarian

@Composable
fun VeterinarianListView(
    modifier: Modifier = Modifier,
    veterinarians: List<Veterinarian>,
    selectedVeterinarianId: Uuid?,
    keyword: String? = "",
    onClick: (Veterinarian) -> Unit,
) {
    LazyColumnAnimatedSelected(
        modifier = modifier,
        selectedIndex = veterinarians.indexOfFirst { it.id == selectedVeterinarianId }
            .coerceAtLeast(0),
    ) {
        // Each id is the item's lazy-list key, so ids must be unique; the key lets animateItem
        // follow a row when the list changes. The click lambda is remembered per onClick and item,
        // and a null keyword is passed on as an empty string.
        items(veterinarians, key = { it.id }) { item ->
            VeterinarianItemView(
                modifier = Modifier
                    .animateItem()
                    .fillParentMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .clickable(onClick = remember(onClick, item) { { onClick(item) } })
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                veterinarian = item,
                keyword = keyword.orEmpty(),
                isSelected = item.id == selectedVeterinarianId,
            )
        }
    }
}

@Preview
@Composable
fun VeterinarianListViewPreview() {
    // Five entries are built with T.veterinarian(), and no id is selected.
    val veterinarians = List(5) { T.veterinarian() }
    MaterialTheme {
        VeterinarianListView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            veterinarians = veterinarians,
            selectedVeterinarianId = null,
            onClick = { }
        )
    }
}
