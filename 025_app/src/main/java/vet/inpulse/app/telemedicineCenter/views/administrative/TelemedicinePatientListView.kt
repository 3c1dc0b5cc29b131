/*
 * Renders a patient list as a scrollable table inside an elevated card, with a colored header row
 * followed by one row per patient. The header and every row use the same set of column weights, so
 * titles and cells share their horizontal proportions. One LazyListState drives both the
 * LazyColumn and an overlaid vertical scrollbar, keeping the thumb in step with the list. Pressing
 * a row's details action passes that patient back through onSeeDetailsRequest.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.weight_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.telemedicineCenter.views.administrative.components.TelemedicinePatientTableView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * Emits the header even when patientList is empty, so an empty list shows a titled table with no
 * rows.
 */
@Composable
fun TelemedicinePatientListView(
    modifier: Modifier = Modifier,
    patientList: List<TelemedicineAnimalInfoItem>,
    onSeeDetailsRequest: (TelemedicineAnimalInfoItem) -> Unit
) {


    // Weights are relative shares of the row width left after padding, not fractions that must sum
    // to 1. They total 1.85, so the name column gets 0.3 / 1.85, about 16%, and the image column
    // about 11%. Changing one value shifts every column, and the header and rows stay aligned only
    // because both read these same values.
    val animalImageColumnWeight = 0.2f
    val animalNameColumnWeight = 0.3f
    val animalSpeciesAndBreedColumnWeight = 0.3f
    val animalWeightColumnWeight = 0.2f
    val animalAgeColumnWeight = 0.3f
    val animalOwnerColumnWeight = 0.3f
    val seeDetailsColumnWeight = 0.25f

    // Held outside the LazyColumn so the scrollbar adapter below can read the same scroll
    // position.
    val scrollState = rememberLazyListState()

    // Built from the same state as the list; an adapter on a separate state would leave the thumb
    // standing still while the list scrolls.
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(scrollState)


    ElevatedCard(
       modifier=modifier
    ) {


        // The Box lets the scrollbar sit over the list. It is declared after the LazyColumn, so it
        // is drawn on top of it.
        Box{
            // The header is an ordinary item, so it scrolls out of view with the rows. The 8.dp
            // spacing adds to each row's own 8.dp vertical padding.
            LazyColumn(modifier = Modifier.fillMaxHeight(), state = scrollState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Header
                item {


                    // Starts from the default elevated-card colors and changes only the container
                    // and content colors, so the header uses the theme's primary color with
                    // matching text.
                    val cardColorsElevatedCard = CardDefaults.elevatedCardColors().copy(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )


                    // Only the top corners are rounded, so the header looks like the top edge of
                    // the table.
                    ElevatedCard(
                        shape = RoundedCornerShape(8.dp,8.dp,0.dp,0.dp),
                        colors = cardColorsElevatedCard
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The image column and the details column have blank titles but keep
                            // their weights, so the titles in between stay above the right cells.
                            TableHeaderCell(
                                Modifier.weight(animalImageColumnWeight), ""
                            )

                            TableHeaderCell(
                                Modifier.weight(animalNameColumnWeight),
                                "${stringResource(Res.string.name_text)}"
                            )
                            // One cell covers two fields, joining the species and breed labels
                            // with a slash.
                            TableHeaderCell(
                                Modifier.weight(animalSpeciesAndBreedColumnWeight),
                                "${stringResource(Res.string.species_text)}/${stringResource(Res.string.breed_text)}"
                            )
                            TableHeaderCell(
                                Modifier.weight(animalWeightColumnWeight),
                                "${stringResource(Res.string.weight_text)}"
                            )
                            TableHeaderCell(
                                Modifier.weight(animalAgeColumnWeight),
                                "${stringResource(Res.string.age_text)}"
                            )
                            TableHeaderCell(
                                Modifier.weight(animalOwnerColumnWeight),
                                "${stringResource(Res.string.owner_text)}"
                            )

                            TableHeaderCell(
                                Modifier.weight(seeDetailsColumnWeight),
                                ""
                            )
                        }
                    }

                }

                // Body
                items(patientList) { patient ->
                    // Each row is the patient table row, laid out with the header's column
                    // weights so the cells line up under their titles.
                    TelemedicinePatientTableView(
                        modifier = Modifier.padding(vertical = 8.dp),
                        patientInfo = patient,
                        animalImageColumnWeight = animalImageColumnWeight,
                        animalNameColumnWeight = animalNameColumnWeight,
                        animalSpeciesAndBreedColumnWeight = animalSpeciesAndBreedColumnWeight,
                        animalWeightColumnWeight = animalWeightColumnWeight,
                        animalAgeColumnWeight = animalAgeColumnWeight,
                        animalOwnerColumnWeight = animalOwnerColumnWeight,
                        seeDetailsColumnWeight = seeDetailsColumnWeight,
                        patientLogoUrl = null,
                        onSeeDetailsRequest = onSeeDetailsRequest,
                    )
                }

            }

            // CenterEnd pins the scrollbar to the right edge, vertically centered over the list.
            InpScrollbarView(
                scrollbarAdapter,
                modifier = Modifier
                    .align(Alignment.CenterEnd),
                isVertical = true
            )
        }


    }

}
