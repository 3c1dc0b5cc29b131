/*
 * Renders a read-only report summary as one vertical Compose column: a bold label and name header,
 * a patient section, an exam section, then free-text blocks for comments and drugs.
 * ReportDetailsView reads every value from a single ReportDetailsInfo. It sends short facts to
 * InfoItemView as one-line rows and longer text to LabelAndValueView as a heading with an indented
 * value. Each row gets the same iconsSize, so icons line up down the column. Null optional fields
 * become "-" before reaching InfoItemView, while LabelAndValueView handles null or blank text
 * itself by showing a placeholder.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Attribution
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Hail
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.birthdate_text
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.drugs
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.exam_info
import zalnenex.app.generated.resources.no_comments
import zalnenex.app.generated.resources.no_drugs
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_information
import zalnenex.app.generated.resources.requestor_text
import zalnenex.app.generated.resources.responsible_text
import zalnenex.app.generated.resources.weight_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.shared.views.PatientBaseInfoView

@Composable
fun ReportDetailsView(
    modifier: Modifier,
    label: String,
    name: String,
    infos: ReportDetailsInfo,
    iconsSize: Dp = 24.dp,
) {
    // spacedBy puts 4dp between every child; section headings and the two text blocks add 4dp of
    // top padding, so the gap before them is 8dp.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Built as one annotated string so the bold prefix and the plain name share a line and
        // wrap together; label "Patient" and name "Rex" give "Patient: Rex" with only "Patient: "
        // bold.
        Text(
            buildAnnotatedString {
                // The bold span is a copy of bodyMedium with only the weight changed, so both
                // spans keep the same size and font.
                withStyle(style = MaterialTheme.typography.bodyMedium.toSpanStyle().copy(
                    fontWeight = FontWeight.Bold
                )) {
                    append("$label: ")
                }
                withStyle(style = MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                    append(name)
                }
            }
        )

        Text(
            text = stringResource(Res.string.patient_information),
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
        )

        // Name, species and breed are drawn by PatientBaseInfoView, which receives the same icon
        // size so its icons match the rows below.
        PatientBaseInfoView(
            modifier = Modifier.fillMaxWidth(),
            patientName = infos.patientName,
            patientSpecies = infos.patientSpecies,
            patientBreed = infos.patientBreed,
            iconSize = iconsSize
        )

        InfoItemView(stringResource(Res.string.birthdate_text), infos.patientBirthdate ?: "-", Icons.Filled.Cake, iconsSize)
        // The elvis result is turned into text afterwards, so a null weight shows "-" and any
        // other value shows its toString form, with no unit added here.
        InfoItemView(stringResource(Res.string.weight_text), (infos.patientWeight ?: "-").toString(), Icons.Filled.Balance, iconsSize)
        InfoItemView(stringResource(Res.string.owner_text), infos.ownerName ?: "-", Icons.Filled.Attribution, iconsSize)

        Text(
            text = stringResource(Res.string.exam_info),
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
        )

        // examDateEnd is passed with no fallback, so it must already be a non-null String; the end
        // date is what appears under the exam date label.
        InfoItemView(stringResource(Res.string.date_of_exam), infos.examDateEnd, Icons.Filled.CalendarMonth, iconsSize)
        InfoItemView(stringResource(Res.string.establishment_text), infos.establishmentName ?: "-", Icons.Filled.Business, iconsSize)
        InfoItemView(stringResource(Res.string.responsible_text), infos.responsibleName ?: "-", Icons.Filled.Person, iconsSize)
        InfoItemView(stringResource(Res.string.requestor_text), infos.requestorName ?: "-", Icons.Filled.Hail, iconsSize)

        // Comments go through LabelAndValueView rather than InfoItemView so long text sits on its
        // own indented line instead of sharing the label row; icon and size are passed by position
        // after the named arguments.
        LabelAndValueView(
            modifier = Modifier.padding(top = 4.dp),
            label = stringResource(Res.string.comments_text),
            text = infos.comments,
            placeholderText = stringResource(Res.string.no_comments),
            Icons.AutoMirrored.Filled.Comment,
            iconsSize,
        )

        LabelAndValueView(
            modifier = Modifier.padding(top = 4.dp),
            label = stringResource(Res.string.drugs),
            text = infos.drugsInCourse,
            placeholderText = stringResource(Res.string.no_drugs),
            Icons.Filled.Medication,
            iconsSize,
        )
    }
}

/**
 * Draws one line as icon, "label:", value; only the value is limited to one line and ends with an
 * ellipsis when it is too long, so the label stays whole.
 */
@Composable
private fun InfoItemView(label: String, text: String, icon: ImageVector, iconSize: Dp) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(iconSize))
        Text(
            text = "$label:",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows a heading row with icon and label, then the value on its own line below; a null or blank
 * value is replaced by placeholderText in italics.
 */
@Composable
fun LabelAndValueView(
    modifier: Modifier = Modifier,
    label: String,
    text: String?,
    placeholderText: String,
    icon: ImageVector,
    iconSize: Dp,
) {
    // The caller's modifier is applied first, then fillMaxWidth, so padding passed in sits outside
    // the full-width column.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The value below is indented by a fixed 28dp, the default 24dp icon plus this row's 4dp
        // label padding, so it lines up under the label only when iconSize is 24dp.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(iconSize))
            Text(
                text = "$label:",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 4.dp)
            )
        }
        // Blank values show the placeholder in italics
        Text(
            text = if (text.isNullOrBlank()) placeholderText else text,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 28.dp).fillMaxWidth(),
            fontStyle = if (text.isNullOrBlank()) FontStyle.Italic else FontStyle.Normal,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
