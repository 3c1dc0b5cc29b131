/*
 * Shows a dismissible dialog that summarises one patient and one exam. The public composable
 * builds a height-capped card with a title bar, then hands its raw values to two private section
 * builders, one for patient fields and one for exam fields. Both sections render their rows
 * through a shared icon-and-label row helper. The width the dialog offers decides whether the
 * sections sit side by side or stacked, and the switch between the two layouts is animated. Null
 * or blank values show as a dash, while surgeon and auxiliary rows are shown only for non-blank
 * names.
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
import androidx.compose.material.icons.filled.Attribution
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

/**
 * Dialog composable displaying patient and exam information
 *
 * @param patientWeight The patient's formatted weight string to display
 * @param patientAge The patient's formatted age to display
 * @param patientName The patient's name to display
 * @param patientOwnerName The patient's owner name to display
 * @param establishmentName The establishment where the exam is performed
 * @param examDateTime The formatted date and time of the exam
 * @param responsibleVetName The name of the responsible veterinarian
 * @param species The patient's species
 * @param breed The patient's breed
 * @param surgeonName The name of the surgeon
 * @param auxiliary1Name The name of the auxiliary 1
 * @param auxiliary2Name The name of the auxiliary 2
 * @param onDismissRequest Callback when the user dismisses the dialog
 */
@Composable
public fun AcquisitionPatientInfoDialogView(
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
  // The same scroll state drives the content column's verticalScroll and the scrollbar adapter, so
  // the scrollbar tracks the content; the two must keep sharing this one state.
  val scrollState = rememberScrollState()
  val rememberAdapterScroll = inpRememberScrollbarAdapter(scrollState)
  // Holds whether the stacked layout is in use. It starts as false and is overwritten from the
  // measured width each time the constraints block below recomposes.
  val compactMode = remember { mutableStateOf(false) }

  Dialog(onDismissRequest = onDismissRequest) {
    // BoxWithConstraints exposes the space the dialog offers as maxWidth, so the layout follows
    // the window size: a 400.dp maxWidth gives compact mode, while 600.dp gives the side-by-side
    // row.
    BoxWithConstraints {
      // Narrow dialogs stack the two info blocks vertically
      compactMode.value = maxWidth < 440.dp
      // The card is capped at 480.dp tall, so content taller than that does not grow the card but
      // scrolls inside the column below.
      ElevatedCard(
        modifier = modifier
          .heightIn(max = 480.dp),
        shape = MaterialTheme.shapes.medium,
      ) {
          // The close button calls the same onDismissRequest that the Dialog receives for outside
          // taps and back presses, so every way of closing ends in one callback.
          TopAppBar(
              title = {
                  Text(stringResource(Res.string.patient_information))
              },
              navigationIcon = {
                  IconButton(
                      onClick = onDismissRequest,
                  ) {
                      Icon(
                          imageVector = Icons.Default.Close,
                          contentDescription = "Close"
                      )
                  }
              }
          )
        Spacer(modifier = Modifier.height(8.dp))
        // The Box lets the scrollbar be laid over the scrolling column and aligned to its right
        // edge, instead of taking its own place in the layout flow.
        Box(modifier = Modifier.fillMaxWidth()){
            Column(
              modifier = Modifier
                  .padding(horizontal = 16.dp)
                  .fillMaxWidth()
                  .verticalScroll(scrollState),
              verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
            // Keyed on the compact flag, so crossing the 440.dp threshold animates from one layout
            // to the other. Both branches pass identical data and differ only in arrangement and
            // modifiers.
            AnimatedContent(compactMode.value){
              if(it){
            // Stacked layout: each section fills the full width, with patient details first and
            // exam details below.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ){
                patientInfoView(patientAge, patientWeight, patientOwnerName, species, patientName, breed, Modifier.fillMaxWidth())

                recordInfosView(establishmentName, examDateTime, responsibleVetName, surgeonName, auxiliary1Name, auxiliary2Name, Modifier.fillMaxWidth())
            }
              } else {
            // Side-by-side layout: both sections get weight 1f, so each takes half the row, for
            // example 250.dp each in a 500.dp row. Top alignment keeps the two titles level when
            // one section has more rows.
            Row(
                  modifier = Modifier
                      .fillMaxWidth(),
                  horizontalArrangement = Arrangement.SpaceEvenly,
                  verticalAlignment = Alignment.Top,
              ) {

                patientInfoView(patientAge, patientWeight, patientOwnerName, species, patientName, breed, Modifier.weight(1f))

                  recordInfosView(establishmentName, examDateTime, responsibleVetName, surgeonName, auxiliary1Name, auxiliary2Name, Modifier.weight(1f))
              }
              }
            }
          }
            // Placed after the column inside the Box, so it is drawn on top of the content at the
            // right edge; alwaysVisible is passed as true to the shared scrollbar view.
            InpScrollbarView(
                adapter = rememberAdapterScroll,
                modifier = Modifier
                    .align(Alignment.CenterEnd),
                alwaysVisible = true,
            )
        }
      }
    }
  }
}

/**
 * Renders one labelled value as an icon, then "label: ", then the value in a single row. The text
 * parameter is non-null, so callers turn null or blank values into a dash before calling.
 */
@Composable
private fun InfoItemView(
  icon: ImageVector,
  label: String,
  text: String,
) {
  Row(
    modifier = Modifier
        .fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon has no content description; the label text beside it names the field.
    Icon(
      imageVector = icon,
      contentDescription = null,
      modifier = Modifier
          .size(24.dp),
    )
    Text(
      text = "$label: ",
      modifier = Modifier.padding(start = 4.dp),
      style = MaterialTheme.typography.bodyMedium,
    )

    // The value is cut to one line with an ellipsis, so a long name cannot make the row taller;
    // the label before it has no such limit.
    Text(
      text = text,
      style = MaterialTheme.typography.bodyMedium,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}


/**
 * Builds the patient section: a title, a species icon beside the name, species and breed lines,
 * then the age, weight and owner rows. The modifier argument lets the caller set the width: full
 * width when stacked, or a row weight when side by side.
 */
@Composable
private fun patientInfoView(
    patientAge: String?,
    patientWeight: String?,
    patientOwnerName: String?,
    species: PatientSpecies?,
    patientName: String,
    breed: PatientBreed?,
    modifier: Modifier,
){
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = stringResource(Res.string.patient_information),
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ){
            // The nullable species is passed to getKnowableSpeciesIcon unchanged, so the icon is
            // requested even when species is null.
            Icon(
                imageVector = getKnowableSpeciesIcon(species),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp),
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ){
                // Each line joins a label and a value in one annotated string; here both spans use
                // bodyMedium, so label and value look alike.
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            style = MaterialTheme.typography.bodyMedium.toSpanStyle(),
                        ){
                            append("${stringResource(Res.string.name_text)}: ")
                        }
                        withStyle(
                            style = MaterialTheme.typography.bodyMedium.toSpanStyle(),
                        ){
                            append(patientName.ifBlank { "-" })
                        }
                    }
                )
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            style = MaterialTheme.typography.bodyMedium.toSpanStyle(),
                        ){
                            append("${stringResource(Res.string.species_text)}: ")
                        }
                        withStyle(
                            style = MaterialTheme.typography.bodyMedium.toSpanStyle(),
                        ){
                            // Prints the model's name property as it is, not a string resource; a
                            // null species prints a dash.
                            append(species?.name ?: "-")
                        }
                    }
                )
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            style = MaterialTheme.typography.bodyMedium.toSpanStyle(),
                        ){
                            append(stringResource(Res.string.breed_text))
                            append(": ")
                        }
                        // Appended outside withStyle, so only the breed label carries the span
                        // style and the value takes the Text's default style. A null breed prints
                        // a dash.
                        append(breed?.name ?: "-")
                    }
                )
            }
        }
        // Null or blank values become a dash, so a patientAge of "  " shows "-". The smart cast
        // from isNullOrBlank lets the else branch pass the String? as a String.
        InfoItemView(
            icon = Icons.Default.Cake,
            label = stringResource(Res.string.birthdate_text),
            text = if (patientAge.isNullOrBlank()) "-" else patientAge,
        )
        InfoItemView(
            icon = Icons.Default.Balance,
            label = stringResource(Res.string.weight_text),
            text = if (patientWeight.isNullOrBlank()) "-" else patientWeight,
        )
        InfoItemView(
            icon = Icons.Default.Attribution,
            label = stringResource(Res.string.owner_text),
            text = if (patientOwnerName.isNullOrBlank()) "-" else patientOwnerName,
        )
    }
}

/**
 * Builds the exam section. The establishment, exam date and responsible vet rows are always
 * present, while the surgeon and auxiliary rows are optional.
 */
@Composable
private fun recordInfosView(
    establishmentName: String?,
    examDateTime: String,
    responsibleVetName: String?,
    surgeonName: String?,
    auxiliary1Name: String?,
    auxiliary2Name: String?,
    modifier: Modifier,
){
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = stringResource(Res.string.exam_info),
            style = MaterialTheme.typography.titleMedium,
        )
        InfoItemView(
            icon = Icons.Default.Business,
            label = stringResource(Res.string.establishment_text),
            text = if (establishmentName.isNullOrBlank()) "-" else establishmentName,
        )
        // examDateTime is non-null, so ifBlank alone is enough to fall back to a dash.
        InfoItemView(
            icon = Icons.Default.CalendarMonth,
            label = stringResource(Res.string.date_of_exam),
            text = examDateTime.ifBlank { "-" },
        )
        InfoItemView(
            icon = Icons.Default.Person,
            label = stringResource(Res.string.responsible_text),
            text = if (responsibleVetName.isNullOrBlank()) "-" else responsibleVetName,
        )
        // Keyed on whether the name is non-blank, so a surgeon name that is set or cleared while
        // the dialog is open animates its row in or out. When it is blank, no row is emitted.
        AnimatedContent(!surgeonName.isNullOrBlank()){ display ->
            if(display) {
                // During the exit animation, AnimatedContent still composes the old true branch
                // with the current, now null, name. The elvis dash gives that branch a value to
                // show.
                InfoItemView(
                    icon = Icons.Default.Person,
                    label = stringResource(Res.string.surgeon_text),
                    text = surgeonName ?: "-",
                )
            }
        }
        // Same optional-row pattern as the surgeon, applied to the first auxiliary name.
        AnimatedContent(!auxiliary1Name.isNullOrBlank()){ display ->
            if(display) {
                InfoItemView(
                    icon = Icons.Default.Person,
                    label = stringResource(Res.string.auxiliary1_text),
                    text = auxiliary1Name ?: "-",
                )
            }
        }
        // Same optional-row pattern, applied to the second auxiliary name.
        AnimatedContent(!auxiliary2Name.isNullOrBlank()){ display ->
            if(display) {
                InfoItemView(
                    icon = Icons.Default.Person,
                    label = stringResource(Res.string.auxiliary2_text),
                    text = auxiliary2Name ?: "-",
                )
            }
        }
    }
}
