/*
 * Shows patient and exam details in a modal dialog, as two sections of labelled rows with icons,
 * and shows "-" wherever a value is missing. The outer function holds a scroll state and a
 * compactMode flag. Its local composables read its parameters directly, so only a modifier is
 * passed to each section. The layout puts the sections side by side, or stacks them when the space
 * is taller than wide. The close button and the Dialog's own dismiss events both call
 * onDismissRequest.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Attribution
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollbar
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

/**
 * A dialog view displaying information patient & record.
 * It can show patient information, establishment name, exam date time,
 * responsible veterinarian name, patient weight and age.
 *
 * @param patientWeight The weight of the patient.
 * @param patientAge The age of the patient.
 * @param patientName The name of the patient.
 * @param patientOwnerName The name of the patient's owner.
 * @param establishmentName The name of the establishment.
 * @param examDateTime The date and time of the exam.
 * @param responsibleVetName The name of the responsible veterinarian.
 * @param species The species of the patient.
 * @param breed The breed of the patient.
 * @param surgeonName The name of the surgeon.
 * @param auxiliary1Name The name of the first auxiliary veterinarian.
 * @param auxiliary2Name The name of the second auxiliary veterinarian.
 * @param onDismissRequest A callback to be triggered when the dialog is dismissed.
 * @param modifier The modifier to be applied to the dialog.
 */
@Composable
fun AcquisitionPatientInfoDialogView(
    patientWeight: String?,
    patientAge: String?,
    patientName: String,
    patientOwnerName: String?,
    establishmentName: String?,
    examDateTime: String,
    responsibleVetName: String?,
    species: PatientSpecies?,
    breed: PatientBreed?,
    surgeonName: String? = null,
    auxiliary1Name: String? = null,
    auxiliary2Name: String? = null,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This one scroll state drives both the scrolling column and the scrollbar adapter below,
    // which keeps the scrollbar thumb in step with the content.
    val scrollState = rememberScrollState()
    val scroll = inpRememberScrollbarAdapter(scrollState)
    // Starts false and is overwritten inside BoxWithConstraints before the layout branch reads it,
    // so the branch always sees the current constraints.
    var compactMode by remember { mutableStateOf(false) }

    // Draws one row: a 24dp icon, the label with a trailing ": ", and the value cut to one line
    // with an ellipsis. Callers must pass an already substituted value, because this row does no
    // null or blank handling.
    @Composable
    fun InfoItemView(icon: ImageVector, label: String, text: String) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            Text(
                modifier = Modifier.padding(start = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                text = "$label: "
            )
            Text(
                style = MaterialTheme.typography.bodyMedium,
                text = text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }

    // Builds the patient section. The species icon and the name, species and breed lines are
    // grouped in a Row, followed by the age, weight and owner rows.
    @Composable
    fun patientInfoView(modifier: Modifier) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                style = MaterialTheme.typography.titleMedium,
                text = stringResource(Res.string.patient_information)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // species may be null here, and getKnowableSpeciesIcon receives it unchanged.
                Icon(
                    imageVector = getKnowableSpeciesIcon(species),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
                Column {
                    Text(
                        buildAnnotatedString {
                            withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                                append("${stringResource(Res.string.name_text)}: ")
                            }
                            withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                                // patientName is non-null, so ifBlank alone is enough: "" or "  "
                                // becomes "-".
                                append(patientName.ifBlank { "-" })
                            }
                        }
                    )
                    Text(
                        buildAnnotatedString {
                            withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                                append("${stringResource(Res.string.species_text)}: ")
                            }
                            withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                                // Only a null species becomes "-". A species whose name is blank
                                // is appended as it is.
                                append(species?.name ?: "-")
                            }
                        }
                    )
                    Text(
                        buildAnnotatedString {
                            withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                                append("${stringResource(Res.string.breed_text)}: ")
                            }
                            // The breed value is appended outside any withStyle span, so it takes
                            // the Text's default style rather than bodyMedium like the other
                            // values.
                            append(breed?.name ?: "-")
                        }
                    )
                }
            }
            InfoItemView(
                Icons.Default.Cake,
                stringResource(Res.string.birthdate_text),
                patientAge?.ifBlank { null } ?: "-"
            )
            InfoItemView(
                Icons.Default.Balance,
                stringResource(Res.string.weight_text),
                patientWeight?.ifBlank { null } ?: "-"
            )
            InfoItemView(
                icon = Icons.Default.Attribution,
                label = stringResource(Res.string.owner_text),
                text = patientOwnerName?.ifBlank { null } ?: "-"
            )
        }

    }

    // Builds the exam section: establishment, exam date and responsible vet are always shown.
    // Surgeon and auxiliary rows appear only when their names are non-blank.
    @Composable
    fun recordInfosView(modifier: Modifier) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                style = MaterialTheme.typography.titleMedium,
                text = stringResource(Res.string.exam_info)
            )
            InfoItemView(
                icon = Icons.Default.Business,
                label = stringResource(Res.string.establishment_text),
                text = establishmentName.isNullOrBlank().takeIf { it != true }?.let { establishmentName } ?: "-"
            )
            InfoItemView(
                Icons.Default.CalendarMonth,
                stringResource(Res.string.date_of_exam),
                examDateTime.ifBlank { "-" }
            )
            InfoItemView(
                icon = Icons.Default.Person,
                label = stringResource(Res.string.responsible_text),
                text = responsibleVetName?.ifBlank { null } ?: "-"
            )
            // The target state is a Boolean, so the animation runs only when the surgeon name
            // switches between blank or absent and present. A change from one name to another just
            // recomposes the row.
            AnimatedContent(
                targetState = surgeonName?.isNotBlank() == true,
            ) {
                if (it) {
                    InfoItemView(
                        icon = Icons.Default.Person,
                        label = stringResource(Res.string.surgeon_text),
                        text = surgeonName ?: "-"
                    )
                }
            }
            // Same show or hide pattern as the surgeon row, keyed on whether auxiliary1Name is
            // non-blank.
            AnimatedContent(
                targetState = auxiliary1Name?.isNotBlank() == true,
            ) {
                if (it) {
                    InfoItemView(
                        icon = Icons.Default.Person,
                        label = stringResource(Res.string.auxiliary1_text),
                        text = auxiliary1Name ?: "-"
                    )
                }
            }
            // Same pattern again for auxiliary2Name. A null or blank value leaves no row behind
            // once the exit animation ends.
            AnimatedContent(
                targetState = auxiliary2Name?.isNotBlank() == true,
            ) {
                if (it) {
                    InfoItemView(
                        icon = Icons.Default.Person,
                        label = stringResource(Res.string.auxiliary2_text),
                        text = auxiliary2Name ?: "-"
                    )
                }
            }
        }
    }

    // The Dialog passes back-press and outside-tap dismissals to the same callback as the close
    // button.
    Dialog(
        onDismissRequest = onDismissRequest,
    ) {
        // maxWidth and maxHeight are the space the Dialog offers its content. For example, 400dp
        // wide by 700dp high makes compactMode true.
        BoxWithConstraints {
            // Stack both sections vertically when the dialog is taller than wide
            compactMode = maxWidth < maxHeight
            // The caller's modifier goes on the Card, so size limits set by the caller bound the
            // card itself.
            Card(modifier = modifier) {
                // The Box lets the scrollbar be drawn over the scrolling column instead of taking
                // space beside it.
                Box {
                    // Padding comes after verticalScroll, so the 16dp inset scrolls with the
                    // content rather than staying fixed at the edges.
                    Column(
                        modifier = Modifier
                            .verticalScroll(scrollState)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // The close button sits inside the scrolling column, so it scrolls out of
                        // view with the content. Align(End) pushes it to the right edge.
                        IconButton(
                            onClick = onDismissRequest,
                            modifier = Modifier.align(Alignment.End)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null
                            )
                        }
                        // Compact mode gives each section the full width, one under the other.
                        // Otherwise weight(1f) on both gives equal halves: in 600dp of row space
                        // with the 16dp gap, each gets 292dp.
                        if (compactMode) {
                            patientInfoView(Modifier.fillMaxWidth())
                            recordInfosView(Modifier.fillMaxWidth())
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                patientInfoView(Modifier.weight(1f))
                                recordInfosView(Modifier.weight(1f))
                            }
                        }
                    }
                    // This scrollbar is pinned to the end edge at full height and uses the adapter
                    // made from the same scrollState as the column.
                    InpVerticalScrollbar(
                        adapter = scroll,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                    )
                }
            }
        }
    }
}
