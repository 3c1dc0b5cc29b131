/*
 * Shows a dialog with a patient's details and the details of an exam.
 * AcquisitionPatientInfoDialogView measures the width it is given inside the dialog and picks a
 * stacked or side-by-side layout. It passes the same values to patientInfoView and
 * recordInfosView, and each of these draws a titled column of rows, mostly through InfoItemView. A
 * null or blank value shows as "-", while the three optional staff names are left out entirely
 * when blank. One scroll state is shared by the scrolling column and the custom scrollbar, so both
 * follow the same offset.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Attribution
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.auxiliary1_text
import zalnenex.app.generated.resources.auxiliary2_text
import zalnenex.app.generated.resources.birthdate_text
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.exam_info
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_information
import zalnenex.app.generated.resources.responsible_text
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.surgeon_text
import zalnenex.app.generated.resources.weight_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

/**
 * Null or blank strings are shown as "-" rather than dropped, except for the three optional staff
 * names, whose rows disappear. onDismissRequest is reached from two places: the dialog's own
 * dismiss events and the back arrow in the top bar.
 */
@Composable
fun AcquisitionPatientInfoDialogView(
    // Patient Information
    patientWeight: String?,
    patientAge: String?,
    patientName: String,
    patientOwnerName: String?,
    //Exam Information
    establishmentName: String?,
    examDateTime: String,
    responsibleVetName: String?,
    //Patient Information
    species: PatientSpecies?,
    breed: PatientBreed?,
    //Additional info
    surgeonName: String? = null, // Optional
    auxiliary1Name: String? = null, // Optional
    auxiliary2Name: String? = null, // Optional
    // Dialog params
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The scroll state is remembered across recompositions and shared. Column.verticalScroll moves
    // it and the scrollbar adapter reads it, so the scrollbar thumb tracks the column's offset.
    val verticalScroll = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(verticalScroll)

    // Width threshold for the layout choice. With 400dp available, compactMode becomes true and
    // the sections stack. With 600dp, they sit side by side and each gets roughly 300dp from its
    // weight(1f).
    val minimumMultipleColumnWidth = 440.dp
    // compactMode is remembered mutable state. It is written during composition inside
    // BoxWithConstraints and read by AnimatedContent, so a change in width flips the value and
    // starts the animated swap between the two layouts.
    val compactMode = remember { mutableStateOf(false) }

    // The Dialog shows for as long as it is composed, and a dismiss only runs the callback. The
    // caller has to stop composing this view for the dialog to close.
    Dialog(
        onDismissRequest = {
            onDismissRequest()
        }) {

        // maxWidth is the constraint the dialog window passes down. It is measured again on each
        // layout pass, so a rotation or window resize can change compactMode.
        BoxWithConstraints {
            compactMode.value = maxWidth < minimumMultipleColumnWidth

            // The caller's modifier is applied to the card, and the card's height is capped at
            // 480dp. Content taller than that scrolls inside the column below instead of growing
            // the card.
            ElevatedCard(
                modifier = modifier.heightIn(max = 480.dp),
                shape = MaterialTheme.shapes.medium
            ) {
                // The container colour is made transparent so the card's elevated surface shows
                // behind the title. The back arrow calls onDismissRequest directly, just as a
                // dialog dismiss does.
                TopAppBar(
                    title = { Text(stringResource(Res.string.patient_information)) },
                    navigationIcon = {
                        IconButton(onClick = onDismissRequest) {
                            Icon(Icons.AutoMirrored.Default.ArrowBack, null)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors().copy(containerColor = Color.Transparent),
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The Box lets the scrollbar be overlaid on the scrolling column instead of taking
                // a share of the row width.
                Box(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .fillMaxWidth()
                            .verticalScroll(verticalScroll),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keyed on compactMode.value. The lambda draws the layout for whichever
                        // state it is given, so both layouts can be composed briefly while the
                        // transition runs.
                        AnimatedContent(
                            targetState = compactMode.value
                        ) { isInCompactMode ->
                            if (isInCompactMode) {
                                // Compact layout: both sections take the full width, stacked with
                                // the patient section first.
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    patientInfoView(
                                        patientAge = patientAge,
                                        patientWeight = patientWeight,
                                        patientOwnerName = patientOwnerName,
                                        species = species,
                                        patientName = patientName,
                                        breed = breed,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                    recordInfosView(
                                        establishmentName = establishmentName,
                                        examDateTime = examDateTime,
                                        responsibleVetName = responsibleVetName,
                                        surgeonName = surgeonName,
                                        auxiliary1Name = auxiliary1Name,
                                        auxiliary2Name = auxiliary2Name,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            } else {
                                // Wide layout: both sections are weighted 1f, so each takes half
                                // of the row width.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceEvenly
                                ) {
                                    patientInfoView(
                                        patientAge = patientAge,
                                        patientWeight = patientWeight,
                                        patientOwnerName = patientOwnerName,
                                        species = species,
                                        patientName = patientName,
                                        breed = breed,
                                        modifier = Modifier.weight(1f)
                                    )
                                    recordInfosView(
                                        establishmentName = establishmentName,
                                        examDateTime = examDateTime,
                                        responsibleVetName = responsibleVetName,
                                        surgeonName = surgeonName,
                                        auxiliary1Name = auxiliary1Name,
                                        auxiliary2Name = auxiliary2Name,
                                        modifier = Modifier.weight(1f)
                                    )
                                }
                            }
                        }
                    }
                    // Declared after the column so it is drawn on top of it, centred on the end
                    // edge. It moves only through scrollAdapter.
                    InpScrollbarView(
                        adapter = scrollAdapter,
                        modifier = Modifier.align(Alignment.CenterEnd),
                        isVertical = true,
                    )
                }
            }
        }
    }
}

/**
 * Draws the exam section. Establishment, date and responsible vet always get a row, using "-" as a
 * fallback. Surgeon and the two auxiliaries get a row only when their name is non-blank.
 */
@Composable
private fun recordInfosView(
    establishmentName: String?,
    examDateTime: String,
    responsibleVetName: String?,
    surgeonName: String?,
    auxiliary1Name: String?,
    auxiliary2Name: String?,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = stringResource(Res.string.exam_info),
            style = MaterialTheme.typography.titleMedium
        )
        // takeIf turns a blank value into null, so null, "" and "   " all end up as "-", while a
        // non-blank name is shown unchanged.
        InfoItemView(Icons.Default.Business, stringResource(Res.string.establishment_text), establishmentName?.takeIf { it.isNotBlank() } ?: "-")
        // examDateTime cannot be null, so ifBlank alone covers the empty case.
        InfoItemView(Icons.Default.CalendarMonth, stringResource(Res.string.date_of_exam), examDateTime.ifBlank { "-" })
        InfoItemView(Icons.Default.Person, stringResource(Res.string.responsible_text), responsibleVetName?.takeIf { it.isNotBlank() } ?: "-")
        // The boolean key makes the surgeon row animate in or out when a name is set or cleared.
        // When the key is false the content is empty and takes no height.
        AnimatedContent(surgeonName?.isNotBlank() == true) { show ->
            if (show) {
                InfoItemView(
                    Icons.Default.Person,
                    stringResource(Res.string.surgeon_text),
                    surgeonName ?: "-"
                )
            }
        }
        // Same show-or-hide rule as the surgeon row, applied to the first auxiliary name.
        AnimatedContent(auxiliary1Name?.isNotBlank() == true) { show ->
            if (show) {
                InfoItemView(
                    Icons.Default.Person,
                    stringResource(Res.string.auxiliary1_text),
                    auxiliary1Name ?: "-"
                )
            }
        }
        // Same show-or-hide rule again, for the second auxiliary name.
        AnimatedContent(auxiliary2Name?.isNotBlank() == true) { show ->
            if (show) {
                InfoItemView(
                    Icons.Default.Person,
                    stringResource(Res.string.auxiliary2_text),
                    auxiliary2Name ?: "-"
                )
            }
        }
    }
}

/**
 * Draws the patient section: a title, a species icon beside name, species and breed lines, then
 * birthdate, weight and owner rows.
 */
@Composable
private fun patientInfoView(
    patientAge: String?,
    patientWeight: String?,
    patientOwnerName: String?,
    species: PatientSpecies?,
    patientName: String,
    breed: PatientBreed?,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = stringResource(Res.string.patient_information),
            style = MaterialTheme.typography.titleMedium
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // species is nullable and the call has no safe-call operator, so
            // getKnowableSpeciesIcon must accept a null receiver. An icon is requested even when
            // no species is set.
            Icon(
                imageVector = species.getKnowableSpeciesIcon(),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            Column {
                // The label and the value are each wrapped in a bodyMedium span, so both parts of
                // the line render with the same style.
                Text(buildAnnotatedString {
                    withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                        append(stringResource(Res.string.name_text) + ": ")
                    }
                    withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                        // A blank patient name shows as "-", like the other fields.
                        append(patientName.ifBlank { "-" })
                    }
                })
                Text(buildAnnotatedString {
                    withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                        append(stringResource(Res.string.species_text) + ": ")
                    }
                    withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                        // A null species shows as "-"; otherwise its name is printed as it stands.
                        append(species?.name ?: "-")
                    }
                })
                Text(buildAnnotatedString {
                    withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                        // For breed, only the label sits inside withStyle. The breed value is
                        // appended outside it and uses the Text's inherited style instead.
                        append(stringResource(Res.string.breed_text))
                        append(": ")
                    }
                    append(breed?.name ?: "-")
                })
            }
        }
        // Birthdate, weight and owner rows use the same blank-to-"-" fallback as the exam fields.
        InfoItemView(Icons.Default.Cake, stringResource(Res.string.birthdate_text), patientAge?.takeIf { it.isNotBlank() } ?: "-")
        InfoItemView(Icons.Default.Balance, stringResource(Res.string.weight_text), patientWeight?.takeIf { it.isNotBlank() } ?: "-")
        InfoItemView(Icons.Default.Attribution, stringResource(Res.string.owner_text), patientOwnerName?.takeIf { it.isNotBlank() } ?: "-")
    }
}

/**
 * One icon-and-label row. It fills the width, so long values have a fixed space to truncate into.
 */
@Composable
private fun InfoItemView(
    icon: ImageVector,
    label: String,
    text: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        // The label is not limited, so it always shows in full and takes its width first.
        Text(
            text = "$label: ",
            modifier = Modifier.padding(start = 4.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        // The value is held to one line with an ellipsis, so a long name is cut short instead of
        // wrapping and making the row taller.
        Text(
            text = text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
