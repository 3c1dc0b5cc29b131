/*
 * Renders a patient summary as a Compose column: a title, a species row with name, species and
 * breed, a gender row, and then birthdate, weight and owner rows that appear only when their
 * values are present. Every info line is built the same way: a label and ": " styled with
 * infoSpanStyle, followed by the unstyled value, all inside a Text using infoTextStyle. Each field
 * handles a missing value differently. Name becomes empty, species and breed fall back to
 * placeholder strings, gender is passed on as null, and the last three rows are dropped. Gender
 * and date text come from a StringsRepository obtained through Koin, so one must be registered
 * before this composes.
 */
package vet.inpulse.app.shared.views.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.gender_icon
import zalnenex.app.generated.resources.birthdate_text
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.empty_breed
import zalnenex.app.generated.resources.empty_specie
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_information
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.weight_text
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Stateless composable that takes every value as a parameter. The three style parameters default
 * to MaterialTheme typography read at composition, so callers can override the title, the line
 * text and the label styling independently.
 */
@Composable
fun PatientInfoView(
    name: String?,
    species: PatientSpecies?,
    breed: PatientBreed?,
    gender: Gender?,
    birthdate: Long?,
    weight: Float?,
    ownerName: String?,
    titleTextStyle: TextStyle = MaterialTheme.typography.titleMedium,
    infoTextStyle: TextStyle = MaterialTheme.typography.labelLarge,
    infoSpanStyle: SpanStyle = MaterialTheme.typography.bodyMedium.toSpanStyle()
) {
    // koinInject resolves the repository from the current Koin context during composition. It is
    // used only for the gender and birthdate lines.
    val stringsRepository = koinInject<StringsRepository>()

    // spacedBy(8.dp) puts 8dp between the title and each row. Optional rows that are skipped leave
    // no gap, because they are never emitted.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(Res.string.patient_information),
            style = titleTextStyle
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // getKnowableSpeciesIcon receives the nullable species directly, so that function
            // decides which icon a null species gets. The icon has a null content description,
            // leaving the text lines to carry the meaning.
            Icon(
                imageVector = getKnowableSpeciesIcon(species),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = buildAnnotatedString {
                        // withStyle applies the span only to the label and the separator, and the
                        // value appended after the block keeps only the Text's base style. For
                        // example, in "Name: Rex" only "Name: " gets infoSpanStyle.
                        withStyle(infoSpanStyle) {
                            append(stringResource(Res.string.name_text))
                            append(": ")
                        }
                        // A null name leaves the label with nothing after it, unlike species and
                        // breed, which show a placeholder string instead.
                        append(name ?: "")
                    },
                    overflow = TextOverflow.Ellipsis,
                    style = infoTextStyle
                )
                Text(
                    text = buildAnnotatedString {
                        withStyle(infoSpanStyle) {
                            append(stringResource(Res.string.species_text))
                            append(": ")
                        }
                        // Shows the species' name property as it is. A placeholder resource is
                        // used only when species is null.
                        append(species?.name ?: stringResource(Res.string.empty_specie))
                    },
                    overflow = TextOverflow.Ellipsis,
                    style = infoTextStyle
                )
                Text(
                    text = buildAnnotatedString {
                        withStyle(infoSpanStyle) {
                            append(stringResource(Res.string.breed_text))
                            append(": ")
                        }
                        append(breed?.name ?: stringResource(Res.string.empty_breed))
                    },
                    overflow = TextOverflow.Ellipsis,
                    style = infoTextStyle
                )
            }
        }
        // The gender row is always shown, even when gender is null.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                painter = painterResource(Res.drawable.gender_icon),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            Text(
                text = buildAnnotatedString {
                    withStyle(infoSpanStyle) {
                        append(stringResource(Res.string.gender_text))
                        append(": ")
                    }
                    // getGender receives the nullable Gender, so the text shown for null is
                    // decided by the repository.
                    append(stringsRepository.getGender(gender))
                },
                overflow = TextOverflow.Ellipsis,
                style = infoTextStyle
            )
        }
        // The birthdate, weight and owner rows are composed only for non-null values. The null
        // check smart-casts birthdate so it can be passed as a Long.
        if (birthdate != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // This icon and the weight and owner icons have no size modifier, unlike the 24dp
                // species and gender icons, so they rely on Icon's own default sizing.
                Icon(
                    imageVector = Icons.Default.Cake,
                    contentDescription = null
                )
                Text(
                    text = buildAnnotatedString {
                        withStyle(infoSpanStyle) {
                            append(stringResource(Res.string.birthdate_text))
                            append(": ")
                        }
                        // getDate receives the raw Long, and its unit and output format are
                        // defined by the repository.
                        append(stringsRepository.getDate(birthdate))
                    },
                    overflow = TextOverflow.Ellipsis,
                    style = infoTextStyle
                )
            }
        }
        if (weight != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Balance,
                    contentDescription = null,
                )
                Text(
                    text = buildAnnotatedString {
                        withStyle(infoSpanStyle) {
                            append(stringResource(Res.string.weight_text))
                            append(": ")
                        }
                        // Weight is printed with Float.toString, with no unit or rounding. For
                        // example, 12.5f shows "12.5" and 3f shows "3.0".
                        append(weight.toString())
                    },
                    overflow = TextOverflow.Ellipsis,
                    style = infoTextStyle
                )
            }
        }
        if (ownerName != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null
                )
                Text(
                    text = buildAnnotatedString {
                        withStyle(infoSpanStyle) {
                            append(stringResource(Res.string.owner_text))
                            append(": ")
                        }
                        // ownerName is smart-cast to String here. An empty string still shows the
                        // row, with only the label.
                        append(ownerName)
                    },
                    overflow = TextOverflow.Ellipsis,
                    style = infoTextStyle
                )
            }
        }
    }
}
