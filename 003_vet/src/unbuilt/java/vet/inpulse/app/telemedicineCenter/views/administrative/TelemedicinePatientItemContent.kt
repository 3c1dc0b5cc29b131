/*
 * Draws one table row per list index. The item at that index goes to TelemedicinePatientTableView
 * together with the seven column weights, and a 1 dp divider follows it. Because the class is a
 * function of LazyItemScope and Int, an instance can serve as the per-index content lambda of a
 * lazy list. The weights are fixed at construction, so every row it draws shares the same column
 * proportions.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

import vet.inpulse.app.telemedicineCenter.views.administrative.components.TelemedicinePatientTableView

class TelemedicinePatientItemContent(
	private val items: List<TelemedicineAnimalInfoItem>,
	private val animalImageColumnWeight: Float,
	private val animalNameColumnWeight: Float,
	private val animalSpeciesAndBreedColumnWeight: Float,
	private val animalWeightColumnWeight: Float,
	private val animalAgeColumnWeight: Float,
	private val animalOwnerColumnWeight: Float,
	private val seeDetailsColumnWeight: Float,
	private val onSeeDetailsRequest: (TelemedicineAnimalInfoItem) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {

	@Composable
	override operator fun invoke(
		scope: LazyItemScope,
		index: Int
	) {
		// Throws for an index outside items, so the caller must pass only indexes below
		// items.size.
		val patient = items[index]

		TelemedicinePatientTableView(
			modifier = Modifier.fillMaxSize(),
			animalInfo = patient,
			maxAnimalImageColumnWidth = animalImageColumnWeight,
			maxAnimalNameColumnWidth = animalNameColumnWeight,
			maxAnimalSpeciesAndBreedColumnWidth = animalSpeciesAndBreedColumnWeight,
			maxAnimalWeightColumnWidth = animalWeightColumnWeight,
			maxAnimalAgeColumnWidth = animalAgeColumnWeight,
			maxAnimalOwnerNameColumnWidth = animalOwnerColumnWeight,
			maxSeeDetailsColumnWidth = seeDetailsColumnWeight,
			resourceLoadUrl = null,
			onSeeDetailsRequest = onSeeDetailsRequest
		)

		// Drawn after the row, so it separates that row from the next one.
		HorizontalDivider(
			modifier = Modifier.shadow(elevation = 1.dp),
			thickness = 1.dp,
		)
	}
}
