/*
 * Renders a telemedicine owner's detail screen. A fixed-height row splits its width equally
 * between a card of the owner's contact fields and a scrollable table of that owner's pets.
 * TelemedicineOwnerDetailsView builds the outer layout, passing the owner item to
 * OwnerInfoCardView and the pets list to AnimalsInfoCardView. AnimalsInfoCardView defines five
 * column weights once and passes them to its header row and to every
 * TelemedicinePatientsListDetailsTableView row, which keeps headings and cells aligned. Each data
 * cell is wrapped by PatientsDetailsTableCell. Both the outer column and the pets list pair their
 * scroll state with an InpScrollbarView overlay.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.birthdate_text
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.city_and_state
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.empty_email
import zalnenex.app.generated.resources.empty_phone
import zalnenex.app.generated.resources.gender_icon
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.patient_name
import zalnenex.app.generated.resources.phone_text
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.weight_text
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.Gender

/**
 * Entry composable for the screen. The caller's modifier goes to the inner scrolling Column, not
 * to the Box. So size constraints from the caller shape the scrolling content, while the scrollbar
 * sits in the unmodified Box around it. ownerInfo fills the left card and ownerPetsList the right
 * one.
 */
@Composable
fun TelemedicineOwnerDetailsView(
    modifier: Modifier = Modifier,
    ownerInfo: TelemedicineOwnerItem,
    ownerPetsList: List<TelemedicineOwnerItem>,
) {
    // This one scroll state drives the verticalScroll modifier below and is also wrapped for the
    // scrollbar, so the scrollbar tracks and moves the same column.
    val scrollState = rememberScrollState()
    val rememberAdapterScroll = inpRememberScrollbarAdapter(scrollState)

    // A Box lets the scrollbar overlap the column. Children are drawn in declaration order, so the
    // scrollbar, declared last, is drawn on top of the content.
    Box {
        // verticalScroll gives its children unbounded height. The Row inside therefore has a fixed
        // 250 dp height, so the cards' fillMaxHeight resolves against 250 dp. Its two children
        // both use weight 1f, so each card gets half the width left after padding and the 8 dp
        // gap.
        Column(
            modifier = modifier
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Owner and animals cards
            Row(
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .fillMaxWidth()
                    .height(250.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Owner info card
                OwnerInfoCardView(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f),
                    ownerInfo = ownerInfo
                )

                // Animals info card
                AnimalsInfoCardView(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f),
                    ownerPatientsList = ownerPetsList
                )
            }
        }
        // Pinned to the end edge and centred vertically over the scrolling column; it follows
        // scrollState through the adapter created above.
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier.align(alignment = Alignment.CenterEnd),
            isVertical = true,
        )
    }
}

/**
 * Table of the owner's pets inside an elevated card. The list is lazy, so rows are composed only
 * as they scroll into view. An empty list shows just the header row.
 */
@Composable
private fun AnimalsInfoCardView(
    modifier: Modifier = Modifier,
    ownerPatientsList: List<TelemedicineOwnerItem>,
) {
    // The five weights sum to 1.0 (0.2 + 0.2 + 0.1 + 0.3 + 0.2), so each column takes that share
    // of the row's free width. For example, with 400 dp to share, the age column gets 120 dp and
    // the weight column 40 dp. Header and data rows both read these values, so changing one here
    // moves both.
    val patientNameColumnWeight = .2f
    val patientGenderColumnWeight = .2f
    val patientWeightColumnWeight = .1f
    val patientAgeColumnWeight = .3f
    val patientSpeciesAndBreedColumnWeight = .2f
    // The same list state must be given to the LazyColumn and to the scrollbar adapter, otherwise
    // the scrollbar would not reflect the list's position.
    val lazyListState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)
    ElevatedCard(
        modifier = modifier,
    ) {
        Box {
            LazyColumn(
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The header is an ordinary first item, not a sticky one, so it scrolls out of
                // view together with the rows.
                item {
                    // Only the top corners are rounded so the header caps the outer card. Its
                    // primary/onPrimary colours replace the container and content colours of the
                    // default elevated card colours.
                    ElevatedCard(
                        shape = RoundedCornerShape(8.dp, 8.dp, 0.dp, 0.dp),
                        colors = CardDefaults.elevatedCardColors().copy(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        )
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            // Patient name column
                            TableHeaderCell(
                                modifier = Modifier.weight(patientNameColumnWeight),
                                text = stringResource(Res.string.patient_name)
                            )

                            // Patient gender column
                            TableHeaderCell(
                                modifier = Modifier.weight(patientGenderColumnWeight),
                                text = stringResource(Res.string.gender_text)
                            )

                            // Patient weight column
                            TableHeaderCell(
                                modifier = Modifier.weight(patientWeightColumnWeight),
                                text = stringResource(Res.string.weight_text)
                            )

                            // Patient age column
                            TableHeaderCell(
                                modifier = Modifier.weight(patientAgeColumnWeight),
                                text = stringResource(Res.string.birthdate_text)
                            )

                            // Patient species/breed column
                            TableHeaderCell(
                                modifier = Modifier.weight(patientSpeciesAndBreedColumnWeight),
                                text = stringResource(Res.string.species_text) + "/" + stringResource(Res.string.breed_text)
                            )
                        }
                    }
                }
                // One row per list entry, each given the same weights as the header cells. No key
                // is supplied, so items are identified by their position in the list.
                items(ownerPatientsList) { patient ->
                    TelemedicinePatientsListDetailsTableView(
                        patientInfo = patient,
                        patientNameColumnWeight = patientNameColumnWeight,
                        patientGenderColumnWeight = patientGenderColumnWeight,
                        patientWeightColumnWeight = patientWeightColumnWeight,
                        patientAgeColumnWeight = patientAgeColumnWeight,
                        patientSpeciesAndBreedColumnWeight = patientSpeciesAndBreedColumnWeight
                    )
                }
            }
            // Overlays the card's end edge and follows lazyListState, the same way the outer
            // scrollbar follows the page.
            InpScrollbarView(
                adapter = rememberAdapterScroll,
                modifier = Modifier.align(alignment = Alignment.CenterEnd),
                isVertical = true,
            )
        }
    }
}

/**
 * Card with the owner's name as a centred title and five icon-plus-text rows. Each row's text is
 * two AnnotatedString parts joined with plus. The first is the label and a colon in the labelLarge
 * span style. The second is the value, which falls back to the Text's bodyMedium style.
 */
@Composable
private fun OwnerInfoCardView(
    modifier: Modifier = Modifier,
    ownerInfo: TelemedicineOwnerItem,
) {
    ElevatedCard(
        modifier = modifier
    ) {
        // Owner name header
        Text(
            modifier = Modifier.fillMaxWidth(),
            text = ownerInfo.ownerInfo.name,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center
        )
        // Owner info
        Column(
            modifier = Modifier.padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Owner email
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // With a null content description the icon is treated as decorative; only the text
                // beside it describes the field.
                Icon(
                    imageVector = Icons.Default.Email,
                    contentDescription = null
                )
                // A null email falls back to the empty_email string resource.
                Text(
                    text = AnnotatedString(
                        "${stringResource(Res.string.email_text)}: ",
                        MaterialTheme.typography.labelLarge.toSpanStyle()
                    ) + AnnotatedString(ownerInfo.ownerInfo.email ?: stringResource(Res.string.empty_email)),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Owner birthdate
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Event,
                    contentDescription = null
                )
                // ownerBirthdate is inserted as given, with no formatting or fallback applied
                // here.
                Text(
                    text = AnnotatedString(
                        "${stringResource(Res.string.birthdate_text)}: ",
                        MaterialTheme.typography.labelLarge.toSpanStyle()
                    ) + AnnotatedString(ownerInfo.ownerBirthdate),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Owner city and state
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Place,
                    contentDescription = null
                )
                // City and state are joined with " - ", so a city A in state B reads "A - B".
                Text(
                    text = AnnotatedString(
                        "${stringResource(Res.string.city_and_state)}: ",
                        MaterialTheme.typography.labelLarge.toSpanStyle()
                    ) + AnnotatedString("${ownerInfo.ownerCity} - ${ownerInfo.ownerState}"),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Owner phone
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Phone,
                    contentDescription = null
                )
                // Only the first phone number is shown; an empty list shows the empty_phone
                // resource instead.
                Text(
                    text = AnnotatedString(
                        "${stringResource(Res.string.phone_text)}: ",
                        MaterialTheme.typography.labelLarge.toSpanStyle()
                    ) + AnnotatedString(
                        ownerInfo.ownerInfo.phoneNumbers.firstOrNull()
                            ?: stringResource(Res.string.empty_phone)
                    ),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Owner gender
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // This icon is painted from a drawable resource rather than an Icons vector, so it
                // is sized to 24 dp explicitly to match the other icons' default size.
                Icon(
                    painter = painterResource(Res.drawable.gender_icon),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                // Shows the gender enum constant's name as is; a null gender leaves only the
                // label.
                Text(
                    text = AnnotatedString(
                        "${stringResource(Res.string.gender_text)}: ",
                        MaterialTheme.typography.labelLarge.toSpanStyle()
                    ) + AnnotatedString(
                        ownerInfo.ownerInfo.gender?.name ?: ""
                    ),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * One table row for a single pet. The weight arguments must match those used for the header, or
 * the cells will not line up under their headings. The modifier applies to the whole row, and each
 * cell gets its own weight from this Row's scope.
 */
@Composable
fun TelemedicinePatientsListDetailsTableView(
    modifier: Modifier = Modifier,
    patientInfo: TelemedicineOwnerItem,
    patientNameColumnWeight: Float,
    patientGenderColumnWeight: Float,
    patientWeightColumnWeight: Float,
    patientAgeColumnWeight: Float,
    patientSpeciesAndBreedColumnWeight: Float,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Patient name cell
        PatientsDetailsTableCell(
            modifier = Modifier.weight(patientNameColumnWeight)
        ) {
            Text(
                text = patientInfo.ownerPet.name,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Patient gender cell
        PatientsDetailsTableCell(
            modifier = Modifier.weight(patientGenderColumnWeight)
        ) {
            // Same rule as the owner card: the enum name, or an empty cell when gender is null.
            Text(
                text = patientInfo.ownerPet.gender?.name ?: "",
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Patient weight cell
        PatientsDetailsTableCell(
            modifier = Modifier.weight(patientWeightColumnWeight)
        ) {
            // A known weight gets a kg suffix, so 4.5 becomes "4.5 kg". A null weight shows a bare
            // "0" with no unit.
            Text(
                text = if (patientInfo.ownerPet.weight != null) {
                    "${patientInfo.ownerPet.weight} kg"
                } else "0",
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Patient age cell
        PatientsDetailsTableCell(
            modifier = Modifier.weight(patientAgeColumnWeight)
        ) {
            // Shows the birth date's toString form rather than an age computed from it; a null
            // date shows "0".
            Text(
                text = patientInfo.ownerPet.birthDate?.toString() ?: "0",
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Patient species/breed cell
        PatientsDetailsTableCell(
            modifier = Modifier.weight(patientSpeciesAndBreedColumnWeight)
        ) {
            // Species and breed names are joined with " - ", matching the "species/breed" heading
            // built in the header.
            Text(
                text = patientInfo.ownerSpecies.name + " - " + patientInfo.ownerBreed.name,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Declared on RowScope, so it can only be called inside a Row, where the weight modifier passed by
 * the caller takes effect. The cell is a column that centres its children horizontally and spaces
 * them 4 dp apart. With the default empty content it still occupies its weighted width, leaving a
 * blank cell.
 */
@Composable
fun RowScope.PatientsDetailsTableCell(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit = {}
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Runs the caller's content with ColumnScope as receiver, so the content can use
        // column-only modifiers.
        content()
    }
}
