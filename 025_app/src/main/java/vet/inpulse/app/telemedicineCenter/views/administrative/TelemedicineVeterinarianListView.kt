/*
 * Shows veterinarians as a scrollable four-column table inside an elevated card. The first lazy
 * item is a header row, and every list entry is then drawn by TelemedicineVeterinarianTableView
 * with the same four column weights, so header cells and row cells line up. A vertical scrollbar
 * sits over the list and reads the same LazyListState that the column scrolls with.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import vet.inpulse.app.telemedicineCenter.views.administrative.components.TelemedicineVeterinarianTableView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.exams_text
import zalnenex.app.generated.resources.phone_text
import zalnenex.app.generated.resources.veterinarian_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

@Composable
fun TelemedicineVeterinarianListView(
    modifier: Modifier = Modifier,
    veterinariansList: List<TelemedicineVeterinarianItem>
) {
    // Row weights are relative, so four weights of 0.2 (0.8 in total) still split the header row
    // evenly: each cell gets 0.2 / 0.8 = 25% of the width left after padding. Changing one value
    // here also changes that column in every data row, because these values are passed down.
    val vetNameColumnWeight = 0.2f
    val vetEmailColumnWeight = 0.2f
    val vetPhoneColumnWeight = 0.2f
    val examsCountColumnWeight = 0.2f


    // Remembered so the scroll position survives recomposition; the LazyColumn and the scrollbar
    // adapter must share this one instance or the scrollbar would not follow the list.
    val lazyListState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    ElevatedCard(
        modifier = modifier
    ) {
        Box {
            LazyColumn(
                state = lazyListState,
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The header is an ordinary lazy item, so it scrolls away with the rows instead of
                // staying pinned, and it takes index 0, putting veterinarian i at index i + 1.
                item {
                    ElevatedCard(
                        shape = RoundedCornerShape(8.dp, 8.dp, 0.dp, 0.dp),
                        colors = CardDefaults.elevatedCardColors().copy(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        )
                    ) {
                        Row(
                            modifier = Modifier.padding(
                                horizontal = 8.dp
                            ),
                            horizontalArrangement = Arrangement.Center
                        ) {

                            TableHeaderCell(
                                modifier = Modifier.weight(vetNameColumnWeight),
                                text = stringResource(Res.string.veterinarian_text),
                            )

                            TableHeaderCell(
                                modifier = Modifier.weight(vetEmailColumnWeight),
                                text = stringResource(Res.string.email_text),
                            )

                            TableHeaderCell(
                                modifier = Modifier.weight(vetPhoneColumnWeight),
                                text = stringResource(Res.string.phone_text),
                            )

                            TableHeaderCell(
                                modifier = Modifier.weight(examsCountColumnWeight),
                                text = stringResource(Res.string.exams_text),
                            )
                        }
                    }
                }

                // With an empty list only the header row is shown.
                items(veterinariansList) { veterinarian ->
                    TelemedicineVeterinarianTableView(
                        vetInfo = veterinarian,
                        vetNameColumnWeight = vetNameColumnWeight,
                        vetEmailColumnWeight = vetEmailColumnWeight,
                        vetPhoneColumnWeight = vetPhoneColumnWeight,
                        examsCountColumnWeight = examsCountColumnWeight
                    )
                }
            }

            // Declared after the LazyColumn inside the Box, so it is drawn on top of the list,
            // centred vertically against the right edge.
            InpScrollbarView(
                adapter = rememberAdapterScroll,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }
    }
}
