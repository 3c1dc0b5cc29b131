/*
 * Renders a channel's detail panel as a vertical stack of info sections with 16 dp between them:
 * patient details, exam details, and a members list that appears only when the channel has
 * members. Gender labels and the exam date are formatted through a StringsRepository injected from
 * Koin, and all other labels come from generated string resources. Optional patient and exam
 * values that are null are shown as "-", while the comments and drugs rows hand an empty-state
 * placeholder to InfoMultilineRow.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.patient_information
import zalnenex.app.generated.resources.exam_info
import zalnenex.app.generated.resources.member_text
import zalnenex.app.generated.resources.members_text
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.weight_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.veterinarian_text
import zalnenex.app.generated.resources.cardiologist
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.no_comments
import zalnenex.app.generated.resources.drugs
import zalnenex.app.generated.resources.no_drugs
import zalnenex.app.generated.resources.gender_icon
import zalnenex.app.generated.resources.veterinarian_icon

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.InfoMultilineRow
import vet.inpulse.app.shared.views.InfoPatientHeader
import vet.inpulse.app.shared.views.InfoRow
import vet.inpulse.app.shared.views.InfoSection
import vet.inpulse.chat.client.models.StreamChatUserInChannel
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StringsRepository

/**
 * cardiologistName and patientName default to an empty string but also accept null. A null
 * cardiologist is shown as "-" and a null patient name as an empty header, while an empty string
 * passes through unchanged in both cases.
 */
@Composable
internal fun ChatHeaderDetailView(
    modifier: Modifier = Modifier,
    members: List<StreamChatUserInChannel>,
    cardiologistName: String? = "",
    patientName: String? = "",
    veterinarianName: String,
    establishmentName: String,
    comments: String,
    drugsDescription: String,
    recordStart: Long?,
    patientGender: Gender,
    patientSpecies: PatientSpecies?,
    patientOwnerName: String?,
    patientBreed: PatientBreed?,
    patientAge: String?,
    patientWeight: Float?,
) {
    // koinInject resolves StringsRepository from the Koin container during composition. It is used
    // only for the gender text and for formatting the exam date below.
    val stringsRepository = koinInject<StringsRepository>()
    // Builds the header subtitle by dropping a species or breed that is null or has a blank name,
    // then joining the rest with " · ". For example, species "Canine" with breed "Beagle" gives
    // "Canine · Beagle", a breed alone gives just its name, and neither gives "".
    val speciesEvolutionSubtitle = listOfNotNull(
        patientSpecies?.name?.takeIf { it.isNotBlank() },
        patientBreed?.name?.takeIf { it.isNotBlank() },
    ).joinToString(" · ")

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ── Patient Information ────────────────────────────────────────────────
        InfoSection(title = stringResource(Res.string.patient_information)) {
            // The species icon comes from an extension called on the nullable species, so a null
            // species still reaches getKnowableSpeciesIcon.
            InfoPatientHeader(
                name = patientName.orEmpty(),
                subtitle = speciesEvolutionSubtitle,
                imageVector = patientSpecies.getKnowableSpeciesIcon(),
            )
            // Gender is non-null, so this row always shows the repository's text and never the "-"
            // fallback.
            InfoRow(
                label = stringResource(Res.string.gender_text),
                value = stringsRepository.getGender(patientGender),
                painter = painterResource(Res.drawable.gender_icon),
            )
            InfoRow(
                label = stringResource(Res.string.age_text),
                value = patientAge ?: "-",
                imageVector = Icons.Default.Cake,
            )
            // Uses Float's default string form, so 12.5f shows as "12.5 kg" and 12f as "12.0 kg".
            // A null weight shows "-".
            InfoRow(
                label = stringResource(Res.string.weight_text),
                value = patientWeight?.let { "$it kg" } ?: "-",
                imageVector = Icons.Default.Balance,
            )
            InfoRow(
                label = stringResource(Res.string.owner_text),
                value = patientOwnerName ?: "-",
                imageVector = Icons.Default.Person,
            )
        }

        // ── Exam Info ──────────────────────────────────────────────────────────
        InfoSection(title = stringResource(Res.string.exam_info)) {
            // establishmentName and veterinarianName are non-null parameters and are shown exactly
            // as given, with no "-" fallback.
            InfoRow(
                label = stringResource(Res.string.establishment_text),
                value = establishmentName,
                imageVector = Icons.Default.Business,
            )
            InfoRow(
                label = stringResource(Res.string.veterinarian_text),
                value = veterinarianName,
                painter = painterResource(Res.drawable.veterinarian_icon),
            )
            InfoRow(
                label = stringResource(Res.string.cardiologist),
                value = cardiologistName ?: "-",
                painter = painterResource(Res.drawable.cardiologist),
            )
            // The date formatter is called only when recordStart is non-null, so a null value
            // never reaches getDateAtTime and the row shows "-" instead.
            InfoRow(
                label = stringResource(Res.string.date_of_exam),
                value = recordStart?.let { stringsRepository.getDateAtTime(it) } ?: "-",
                imageVector = Icons.Default.Timer,
            )
            // The comments and drugs values are non-null strings, and each is passed with its own
            // placeholder resource for the empty case. Only the comments row adds a 4 dp top
            // padding.
            InfoMultilineRow(
                label = stringResource(Res.string.comments_text),
                value = comments,
                imageVector = Icons.AutoMirrored.Filled.Comment,
                modifier = Modifier.padding(top = 4.dp),
                emptyPlaceholder = stringResource(Res.string.no_comments),
            )
            InfoMultilineRow(
                label = stringResource(Res.string.drugs),
                value = drugsDescription,
                imageVector = Icons.Default.Medication,
                emptyPlaceholder = stringResource(Res.string.no_drugs),
            )
        }

        // ── Members ────────────────────────────────────────────────────────────
        if (members.isNotEmpty()) {
            // The section title is the member count followed by a singular or plural label: 1
            // selects member_text, and any other count (2 or more, since empty lists never get
            // here) selects members_text, for example "3 " plus the plural text.
            val count = members.size
            val label = if (count == 1)
                stringResource(Res.string.member_text)
            else
                stringResource(Res.string.members_text)
            InfoSection(title = "$count $label") {
                members.forEach { member ->
                    val displayName = member.name?.takeIf { it.isNotBlank() }
                        ?: member.email?.takeIf { it.isNotBlank() }
                        ?: member.id
                    // SpaceBetween keeps the name at the start and pushes the online marker to the
                    // far end of the row.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The name is clipped to one line with an ellipsis so that long names or
                        // emails do not wrap the row.
                        Text(
                            text = displayName,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // isOnline is compared to true because it is nullable, so a null value is
                        // treated like offline and no marker is drawn.
                        if (member.isOnline == true) {
                            // The "Online" text is a literal rather than a string resource, unlike
                            // every other label in this view.
                            Text(
                                text = "Online",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
