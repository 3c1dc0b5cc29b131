/*
 * Supplies the row content for a lazy list of species as a plain function object that takes a
 * LazyItemScope, an index, a Composer and change flags. Each call looks up the species at that
 * index and marks it selected when its id equals selectedSpeciesId. It then renders
 * SpeciesItemView with a clipped, clickable, padded full-width modifier that fills the selected
 * row with the secondary container color. The click handler is remembered per onClick and item, so
 * the same lambda is reused while both stay equal.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import vet.inpulse.core.models.model.Species

/**
 * The index passed in must lie within items, because items[index] throws for any other value.
 */
internal class SpeciesListItemContent(
	private val items: List<Species>,
	private val selectedSpeciesId: Int?,
	private val onClick: (Species) -> Unit,
	private val keyword: String,
): (LazyItemScope, Int, Composer, Int) -> Unit {
	// Row content for one species; compiled to a (LazyItemScope, Int, Composer, Int) -> Unit
	private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
		val item: Species = items[index]
		val isSelected: Boolean = item.id == selectedSpeciesId
		val onItemClick: () -> Unit = remember(onClick, item) { { onClick(item) } }
		SpeciesItemView(
			Modifier
				.fillParentMaxWidth()
				.clip(shape = MaterialTheme.shapes.medium)
				.background(
					if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Unspecified,
				)
				.clickable(onClick = onItemClick)
				.padding(horizontal = 16.dp, vertical = 8.dp)
				.testTag("speciesListItemTestTag"),
			item,
			isSelected,
			keyword,
		)
	}

	/**
	 * invoke forwards all four arguments unchanged, so the Composer and the changed flags reach
	 * the composable body exactly as the lazy list passed them.
	 */
	@Suppress("UNCHECKED_CAST")
	override fun invoke(
		scope: LazyItemScope,
		index: Int,
		composer: Composer,
		changed: Int,
	) {
		(content as (LazyItemScope, Int, Composer, Int) -> Unit).invoke(scope, index, composer, changed)
	}
}
