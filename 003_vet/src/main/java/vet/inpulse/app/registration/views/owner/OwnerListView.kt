/*
 * Shows owners in an animated lazy column, marking the one whose id equals selectedOwnerId and
 * reporting taps through onClick. The selected position is worked out from the list and handed to
 * LazyColumnAnimatedSelected, while each row, keyed by owner id, is drawn by OwnerItemView with
 * the keyword.
 */
package vet.inpulse.app.registration.views.owner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import org.jetbrains.compose.ui.tooling.preview.Preview
import test.T
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.core.models.model.Owner

@Composable
fun OwnerListView(
    modifier: Modifier = Modifier,
    owners: List<Owner>,
    selectedOwnerId: Uuid?,
    keyword: String? = "",
    onClick: (Owner) -> Unit,
) {
    // indexOfFirst gives -1 for a null or absent id, so for example owners [a, b] with no
    // selection yields -1, then 0.
    val selectedIndex = owners.indexOfFirst { it.id == selectedOwnerId }.coerceAtLeast(0)

    LazyColumnAnimatedSelected(
        selectedIndex = selectedIndex,
        modifier = modifier,
    ) {
        items(
            count = owners.size,
            key = { owners[it].id },
        ) { index ->
            val owner = owners[index]
            // Clipping before clickable keeps the ripple inside the rounded shape, and padding
            // after it keeps the padded area tappable.
            OwnerItemView(
                modifier = Modifier
                    .animateItem()
                    .fillParentMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .clickable { onClick(owner) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                owner = owner,
                keyword = keyword,
                isSelected = owner.id == selectedOwnerId,
            )
        }
    }
}

@Preview
@Composable
fun OwnerListViewPreview() {
    // Five sample owners with no selection, so the first row is passed as selectedIndex but none
    // is highlighted.
    val owners = List(5) { T.owner() }
    MaterialTheme {
        OwnerListView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            owners = owners,
            selectedOwnerId = null,
            onClick = {},
        )
    }
}
