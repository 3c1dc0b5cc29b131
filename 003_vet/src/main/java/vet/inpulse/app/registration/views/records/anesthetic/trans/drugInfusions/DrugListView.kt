/*
 * Shows a lazy list of drugs, single or combined, and tints the row whose id matches
 * selectedDrugId. DrugListView finds that row's index and builds the list content, then hands both
 * to LazyColumnAnimatedSelected. Each row is drawn by DrugListViewItem, which takes the row's text
 * from the caller's getDrugName, highlights the keyword in it and passes taps back to onClick with
 * the tapped drug. A preview fills the list with test drugs.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import org.jetbrains.compose.ui.tooling.preview.Preview
import test.T
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.core.models.model.DrugItem

@Composable
fun DrugListView(
	modifier: Modifier = Modifier,
	drugs: List<DrugItem>,
	selectedDrugId: Int?,
	keyword: String? = "",
	getDrugName: (DrugItem) -> String,
	onClick: (DrugItem) -> Unit,
) {
	// Falls back to the first item when no drug matches the selected id.
	val selectedItemIndex by remember(selectedDrugId) {
		// For example, with drugs [Single id 5, Combined id 7], a selected id of 7 gives index 1,
		// while a null selection matches nothing, so -1 becomes 0.
		derivedStateOf {
			drugs.indexOfFirst { drug ->
				val id =
					when (drug) {
						is DrugItem.Single -> drug.drug.id
						else -> (drug as DrugItem.Combined).id
					}
				id == selectedDrugId
			}.coerceAtLeast(0)
		}
	}

	// The lambda is remembered on every input it captures, so LazyColumnAnimatedSelected gets a
	// new content only when one of them changes.
	val animatedContent: LazyListScope.() -> Unit =
		remember(drugs, getDrugName, selectedDrugId, onClick, keyword) {
			{
				// Lazy list keys must be unique, so each drug is keyed by its kind and id rather
				// than by its name.
				items(
					drugs,
					key = {
						when (it) {
							is DrugItem.Single -> "single-${it.drug.id}"
							is DrugItem.Combined -> "combined-${it.id}"
						}
					},
				) { drug ->
					DrugListViewItem(
						drug = drug,
						selectedDrugId = selectedDrugId,
						onClick = { onClick(drug) },
						getDrugName = getDrugName,
						keyword = keyword,
					)
				}
			}
		}

	LazyColumnAnimatedSelected(
		selectedIndex = selectedItemIndex,
		modifier = modifier,
		content = animatedContent,
	)
}

/**
 * One drug row: the name with the keyword highlighted, filled with the selection colour when its
 * id (drug.drug.id for Single, id for Combined) is the selected one, and a divider below.
 */
@Composable
private fun LazyItemScope.DrugListViewItem(
	drug: DrugItem,
	selectedDrugId: Int?,
	onClick: () -> Unit,
	getDrugName: (DrugItem) -> String,
	keyword: String?,
) {
	val id = when (drug) {
		is DrugItem.Single -> drug.drug.id
		is DrugItem.Combined -> drug.id
	}
	// A null selection tints no row, even though the index above still falls back to 0.
	val color = if (selectedDrugId != null && id == selectedDrugId) {
		MaterialTheme.colorScheme.secondaryContainer
	} else {
		MaterialTheme.colorScheme.surface
	}

	// The clip comes before background and clickable, so the tint fills the rounded shape. Padding
	// comes last, so the whole padded area takes taps. The animateItem call needs the
	// LazyItemScope receiver.
	Box(
		modifier = Modifier
			.animateItem()
			.fillParentMaxWidth()
			.clip(MaterialTheme.shapes.medium)
			.background(color = color)
			.clickable(onClick = onClick)
			.padding(horizontal = 16.dp, vertical = 8.dp),
		contentAlignment = Alignment.TopStart
	) {
		// A null keyword is passed on as an empty string.
		HighlightedText(
			text = getDrugName(drug),
			keyword = keyword.orEmpty(),
			modifier = Modifier.fillMaxWidth(),
			color = MaterialTheme.colorScheme.onSurface,
			style = MaterialTheme.typography.bodyLarge
		)
	}

	// The divider sits outside the Box, so the selection tint never covers it.
	HorizontalDivider()
}

@Preview
@Composable
fun RecordListViewPreview(
	onItemClick: () -> Unit,
) {
	// Random.nextInt spans the whole Int range, so about half the draws are negative and become 0,
	// and nearly all of the rest become 5.
	val drugs =
		List(Random.nextInt().coerceIn(0, 5)) {
			T.drugItem()
		}
	MaterialTheme {
		DrugListView(
			modifier =
				Modifier
					.fillMaxWidth()
					.padding(
						horizontal = 16.dp,
						vertical = 8.dp,
					),
			drugs = drugs,
			selectedDrugId = null,
			keyword = "",
			getDrugName = {
				when (it) {
					is DrugItem.Single -> it.drug.namePT
					is DrugItem.Combined -> it.name ?: ""
				}
			},
			onClick = { onItemClick() },
		)
	}
}
