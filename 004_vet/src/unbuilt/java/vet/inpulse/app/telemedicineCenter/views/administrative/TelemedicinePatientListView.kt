/*
 * Shows patients as a scrolling list inside a card, with a header item followed by one row per
 * patient. The header and every row get the same column weights, so their columns line up. One
 * remembered LazyListState drives both the list and a scrollbar adapter, which keeps the scrollbar
 * drawn over the right edge in step with the list. The details callback is passed unchanged to
 * every row.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

@Composable
fun TelemedicinePatientListView(modifier: Modifier = Modifier, patientList: List<TelemedicineAnimalInfoItem>, onSeeDetailsRequest: (TelemedicineAnimalInfoItem) -> Unit) {
    // Relative column widths shared by the header and every patient row
    val animalImageColumnWeight: Float = 0.2F
    // These weights add up to 1.85, not 1, so each one is a share of that total rather than a
    // fraction of the full width.
    val animalNameColumnWeight: Float = 0.3F
    val animalSpeciesAndBreedColumnWeight: Float = 0.3F
    val animalWeightColumnWeight: Float = 0.2F
    val animalAgeColumnWeight: Float = 0.3F
    val animalOwnerColumnWeight: Float = 0.3F
    val seeDetailsColumnWeight: Float = 0.25F
    // The list and the scrollbar adapter must share this one state, or the scrollbar would not
    // follow the list's position.
    val lazyListState: LazyListState = rememberLazyListState()
    val rememberAdapterScroll: InpVerticalScrollBar = inpRememberLazyListScrollbarAdapter(lazyListState)

    ElevatedCard(modifier = modifier) {
        Box(contentAlignment = Alignment.TopStart) {
            LazyColumn(modifier = Modifier.fillMaxHeight(), state = lazyListState, verticalArrangement = Arrangement.spacedBy(8.dp)) {

                // The header is itself a lazy item, so it scrolls away with the rows, and the 8.dp
                // spacing also applies below it.
                item {
                    TelemedicinePatientListHeader(animalImageColumnWeight, animalNameColumnWeight, animalSpeciesAndBreedColumnWeight,
                        animalWeightColumnWeight, animalAgeColumnWeight, animalOwnerColumnWeight, seeDetailsColumnWeight)
                }
                // Rows keep the order of patientList, and an empty list leaves only the header.
                items(patientList) {telemedicineAnimalInfoItem ->
                    TelemedicinePatientListRow(telemedicineAnimalInfoItem, animalImageColumnWeight, animalNameColumnWeight, animalSpeciesAndBreedColumnWeight,
                        animalWeightColumnWeight, animalAgeColumnWeight, animalOwnerColumnWeight, seeDetailsColumnWeight, onSeeDetailsRequest)
                }
            }


            // This comes after the LazyColumn in the Box, so it is drawn over the list at the
            // right edge.
            InpScrollbarView(rememberAdapterScroll, modifier = Modifier.align(Alignment.CenterEnd), alwaysShow = true)
        }

    }
}
