/*
 * Shows establishments in a lazily built column, highlights the row whose id equals the selected
 * id, and reports a tapped establishment through onClick. The selected row's index is passed to
 * LazyColumnAnimatedSelected. A preview renders five establishments with nothing selected.
 */
package vet.inpulse.app.registration.views.establishment

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import org.jetbrains.compose.ui.tooling.preview.Preview
import test.T
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.core.models.model.Establishment

/**
 * A null keyword is passed to each row as an empty string.
 */
@Composable
fun EstablishmentListView(
    modifier: Modifier = Modifier,
    establishments: List<Establishment>,
    selectedEstablishmentId: Uuid?,
    keyword: String? = "",
    onClick: (Establishment) -> Unit,
) {
    // indexOfFirst yields -1 when no id matches, including a null selection or an empty list, and
    // coerceAtLeast turns that into 0.
    val selectedIndex = establishments.indexOfFirst {
        it.id == selectedEstablishmentId
    }.coerceAtLeast(0)
    LazyColumnAnimatedSelected(
        selectedIndex,
        modifier = modifier,
    ) {
        // Ids must be unique, since lazy list keys must be. Clip comes before clickable so the
        // press feedback takes the shape.
        items(establishments, key = { it.id }) { establishment ->
            EstablishmentItemView(
                modifier = Modifier
                    .animateItem()
                    .fillParentMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .clickable { onClick(establishment) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                establishment = establishment,
                keyword = keyword.orEmpty(),
                isSelected = establishment.id == selectedEstablishmentId
            )
        }
    }
}

@Preview
@Composable
fun EstablishmentListViewPreview() {
    val establishments = List(5) { T.establishment() }
    MaterialTheme {
        // With a null selection, selectedIndex becomes 0 but no row is marked selected.
        EstablishmentListView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            establishments = establishments,
            selectedEstablishmentId = null,
            onClick = {}
        )
    }
}
