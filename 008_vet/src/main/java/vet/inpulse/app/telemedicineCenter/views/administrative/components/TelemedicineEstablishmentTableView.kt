/*
 * Renders one row of the establishment table in the administrative telemedicine center, built from
 * one TelemedicineEstablishmentItem. TelemedicineEstablishmentTableContentView splits the row into
 * six EstablishmentTableCell columns: logo, name, email, main phone, legal name and a details
 * action. Each cell's width comes from a caller-supplied weight. Missing data falls back to an
 * icon or a localized placeholder string. The details action hands the item back through a
 * callback.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.empty_phone
import zalnenex.app.generated.resources.no_legal_name

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs.TelemedicineEstablishmentItem
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.outlined.RemoveRedEye
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import vet.inpulse.app.LocalImageLoader
import zalnenex.app.generated.resources.see_details
import cafe.adriel.voyager.navigator.currentOrThrow

/**
 * The six weights are shares of the row width, not absolute sizes: with weights 1, 2, 3, 2, 2 and
 * 1, the name cell gets 2/11 of the width. totalWidth is read only to choose the form of the
 * details button.
 */
@Composable
internal fun TelemedicineEstablishmentTableContentView(
    modifier: Modifier = Modifier,
    totalWidth: Dp,
    establishmentInfo: TelemedicineEstablishmentItem,
    establishmentImageColumnWeight: Float,
    establishmentNameColumnWeight: Float,
    establishmentEmailColumnWeight: Float,
    establishmentPhoneColumnWeight: Float,
    establishmentLegalNameColumnWeight: Float,
    seeDetailsColumnWeight: Float,
    onSeeDetailsRequest: (TelemedicineEstablishmentItem) -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This is the only cell with vertical padding, so the 68.dp logo plus 8.dp above and below
        // sets the row height whenever the other cells' text is shorter.
        EstablishmentTableCell(
            modifier = Modifier.weight(
                weight = establishmentImageColumnWeight
            ).padding(vertical = 8.dp)
        ) {
            // A null logoUrl shows a 68.dp business icon instead of loading an image; it matches
            // the image size, so rows keep the same height either way.
            if (establishmentInfo.establishmentInfo.logoUrl != null) {
                // While the request runs, the loading slot shows a spinner, then the image
                // crossfades in and is cropped to fill the rounded 68.dp square. LocalImageLoader
                // must be provided higher in the composition, because currentOrThrow throws when
                // it has no value.
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(LocalPlatformContext.current)
                        .data(establishmentInfo.establishmentInfo.logoUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    imageLoader = LocalImageLoader.currentOrThrow,
                    modifier = Modifier
                        .size(68.dp)
                        .clip(MaterialTheme.shapes.medium),
                    loading = {
                        CircularProgressIndicator()
                    },
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Business,
                    contentDescription = null,
                    modifier = Modifier.size(68.dp)
                )
            }
        }

        EstablishmentTableCell(
            modifier = Modifier.weight(
                weight = establishmentNameColumnWeight
            )
        ) {
            // The name comes from the nested establishmentInfo, while the email in the next cell
            // is read from the outer item.
            Text(
                text = establishmentInfo.establishmentInfo.name,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        EstablishmentTableCell(
            modifier = Modifier.weight(
                weight = establishmentEmailColumnWeight
            )
        ) {
            Text(
                text = establishmentInfo.establishmentEmail,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        EstablishmentTableCell(
            modifier = Modifier.weight(
                weight = establishmentPhoneColumnWeight
            )
        ) {
            // Only the first phone number is shown, so ["A", "B"] displays "A". An empty list
            // falls back to the localized empty_phone text.
            val mainNumber =
                establishmentInfo.establishmentInfo.phoneNumbers.firstOrNull()
                    ?: stringResource(Res.string.empty_phone)

            Text(
                text = mainNumber,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // fillMaxWidth follows weight here, so this cell keeps the width its weight assigns.
        EstablishmentTableCell(
            modifier = Modifier.weight(
                weight = establishmentLegalNameColumnWeight
            ).fillMaxWidth()
        ) {
            // A null legalName shows the localized no_legal_name text instead of leaving the cell
            // blank.
            Text(
                text = establishmentInfo.establishmentInfo.legalName ?: stringResource(Res.string.no_legal_name),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        EstablishmentTableCell(
            modifier = Modifier.weight(
                weight = seeDetailsColumnWeight
            )
        ) {
            // Wide layouts (1110.dp and up) show a text button, narrow ones an icon button
            AnimatedContent(totalWidth >= 1110.dp) { wide ->
                if (wide) {
                    // Both button forms pass the same item to onSeeDetailsRequest, so the callback
                    // behaves the same at every width.
                    TextButton(onClick = { onSeeDetailsRequest(establishmentInfo) }) {
                        Text(text = stringResource(Res.string.see_details))
                    }
                } else {
                    IconButton(onClick = { onSeeDetailsRequest(establishmentInfo) }) {
                        Icon(imageVector = Icons.Outlined.RemoveRedEye, contentDescription = null)
                    }
                }
            }
        }
    }
}

/**
 * The RowScope receiver lets callers use Modifier.weight on each cell. Content is centered
 * horizontally, and multiple children are spaced 4.dp apart. With the default empty content, the
 * cell still takes its weighted share of the row.
 */
@Composable
fun RowScope.EstablishmentTableCell(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit = {}
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Content runs in the Column's ColumnScope, so callers can use column-specific modifiers
        // inside a cell.
        content()
    }
}
