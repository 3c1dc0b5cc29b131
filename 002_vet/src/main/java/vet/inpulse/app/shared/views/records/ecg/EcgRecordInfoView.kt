/*
 * Shows an exam's details read-only, as a titled column of icon-and-label rows followed by two
 * text boxes. Each row draws its label and a colon in infoSpanStyle and then the raw value, so the
 * label and colon can look different from the value, which uses infoTextStyle. A null place or
 * veterinarian still shows its row, with nothing after the colon. The exam time is formatted by a
 * StringsRepository taken from Koin, and the comments and drugs text are shown in fields that
 * cannot be edited.
 */
package vet.inpulse.app.shared.views.records.ecg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist
import zalnenex.app.generated.resources.exam_info
import zalnenex.app.generated.resources.place
import zalnenex.app.generated.resources.time_of_exam
import zalnenex.app.generated.resources.veterinarian_icon
import zalnenex.app.generated.resources.veterinarian_text
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.core.models.repository.StringsRepository

@Composable
fun EcgRecordInfoView(
    establishment: String?,
    veterinarian: String?,
    dateTime: Long?,
    comments: String?,
    drugsInfusions: String?,
    cardiologist: String? = null,
    titleTextStyle: TextStyle = MaterialTheme.typography.titleMedium,
    infoTextStyle: TextStyle = MaterialTheme.typography.labelLarge,
    infoSpanStyle: SpanStyle = MaterialTheme.typography.bodyMedium.toSpanStyle(),
) {
    // koinInject resolves the repository from Koin while composing, so a StringsRepository binding
    // must be available wherever this view is shown.
    val stringsRepository: StringsRepository = koinInject()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(Res.string.exam_info),
            style = titleTextStyle
        )
        // Every info row uses the same 8dp inset and 8dp icon spacing, and centres the icon
        // vertically against its line of text.
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description, so screen readers announce only the label and
            // value in the text beside it.
            Icon(
                imageVector = Icons.Default.Business,
                contentDescription = null
            )
            Text(
                text = buildAnnotatedString {
                    // Only the label and ": " get infoSpanStyle. The value appended after this
                    // block takes the Text's own infoTextStyle, for example "Place: " in the span
                    // style followed by the establishment name in the plain style.
                    withStyle(infoSpanStyle) {
                        append(stringResource(Res.string.place))
                        append(": ")
                    }
                    append(establishment ?: "")
                },
                style = infoTextStyle
            )
        }
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Drawable icons are fixed at 24dp so they match the size of the Material vector icons
            // in the other rows.
            Icon(
                painter = painterResource(Res.drawable.veterinarian_icon),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            Text(
                text = buildAnnotatedString {
                    withStyle(infoSpanStyle) {
                        append(stringResource(Res.string.veterinarian_text))
                        append(": ")
                    }
                    append(veterinarian ?: "")
                },
                overflow = TextOverflow.Ellipsis,
                style = infoTextStyle
            )
        }
        // The cardiologist row appears only when a value is passed, and it defaults to null. An
        // empty string still shows the row with a label and no name.
        cardiologist?.let {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(Res.drawable.cardiologist),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
                Text(
                    text = buildAnnotatedString {
                        withStyle(infoSpanStyle) {
                            append(stringResource(Res.string.cardiologist))
                            append(": ")
                        }
                        // Inside let, it is the non-null cardiologist name.
                        append(it)
                    },
                    overflow = TextOverflow.Ellipsis,
                    style = infoTextStyle
                )
            }
        }
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Timer,
                contentDescription = null
            )
            Text(
                text = buildAnnotatedString {
                    withStyle(infoSpanStyle) {
                        append(stringResource(Res.string.time_of_exam))
                        append(": ")
                    }
                    // dateTime is passed on as is, even when null, and getDateAtTime returns the
                    // text shown after the label.
                    append(stringsRepository.getDateAtTime(dateTime))
                },
                overflow = TextOverflow.Ellipsis,
                style = infoTextStyle
            )
        }
        // The box is read-only and onValueChange does nothing, so it always shows the comments
        // argument, or an empty box when that is null.
        OutlinedTextField(
            value = comments ?: "",
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .padding(horizontal = 8.dp)
                .height(120.dp),
            readOnly = true,
            label = {
                Text(
                    text = "Comentarios",
                    style = MaterialTheme.typography.labelLarge
                )
            },
            singleLine = false,
            maxLines = 3
        )
        // Same read-only layout as the comments box, showing drugsInfusions or an empty box when
        // it is null.
        OutlinedTextField(
            value = drugsInfusions ?: "",
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .padding(horizontal = 8.dp)
                .height(120.dp),
            readOnly = true,
            label = {
                Text(
                    text = "Fármacos/infusiones",
                    style = MaterialTheme.typography.labelLarge
                )
            },
            singleLine = false,
            maxLines = 3
        )
    }
}
