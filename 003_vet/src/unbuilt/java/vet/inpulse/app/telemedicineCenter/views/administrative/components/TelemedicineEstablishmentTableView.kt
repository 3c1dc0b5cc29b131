/*
 * Renders one row of an establishment table with Compose: a logo, name, email, phone, legal name
 * and a details control, each in a weighted cell. Rows stay aligned with any header that uses the
 * same weights. The caller passes the weights and the total width, and the width only decides
 * which form the details control takes. Every cell is a centered Column from
 * EstablishmentTableCell, which needs a Row receiver. Clicking the details control hands the whole
 * item back through the callback.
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
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.outlined.RemoveRedEye
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.empty_phone
import zalnenex.app.generated.resources.no_legal_name
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.localImageLoader
import vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs.TelemedicineEstablishmentItem

/**
 * Weights are relative and every cell is weighted, so each gets its weight's share of the row;
 * with weights 1, 2, 2, 1.5, 2 and 1 (sum 9.5) the name cell takes 2/9.5 of the width.
 */
@Composable
fun TelemedicineEstablishmentTableContentView(
    modifier: Modifier = Modifier,
    totalWidth: Dp,
    establishmentInfo: TelemedicineEstablishmentItem,
    establishmentImageColumnWeight: Float,
    establishmentNameColumnWeight: Float,
    establishmentEmailColumnWeight: Float,
    establishmentPhoneColumnWeight: Float,
    establishmentLegalNameColumnWeight: Float,
    seeDetailsColumnWeight: Float,
    onSeeDetailsRequest: (TelemedicineEstablishmentItem) -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        EstablishmentTableCell(
            modifier = Modifier.weight(establishmentImageColumnWeight).padding(vertical = 8.dp, horizontal = 0.dp)
        ) {
            // A null logo URL falls back to a generic business icon at the same 68.dp, so row
            // height is the same either way.
            if (establishmentInfo.establishmentInfo.logoUrl != null) {
                // The image loader comes from a composition local read with currentOrThrow, so
                // composing this row where no loader is provided throws. A spinner shows while
                // loading, and Crop fills the 68.dp square clipped to the theme's medium shape.
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(LocalPlatformContext.current)
                        .data(establishmentInfo.establishmentInfo.logoUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    imageLoader = localImageLoader.currentOrThrow,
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
            modifier = Modifier.weight(establishmentNameColumnWeight)
        ) {
            Text(
                text = establishmentInfo.establishmentInfo.name,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        EstablishmentTableCell(
            modifier = Modifier.weight(establishmentEmailColumnWeight)
        ) {
            Text(
                text = establishmentInfo.establishmentEmail,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        EstablishmentTableCell(
            modifier = Modifier.weight(establishmentPhoneColumnWeight)
        ) {
            // Only the first phone number is shown, and an empty list shows the empty_phone string
            // resource instead.
            Text(
                text = establishmentInfo.establishmentInfo.phoneNumbers.firstOrNull()
                    ?: stringResource(Res.string.empty_phone),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        EstablishmentTableCell(
            modifier = Modifier.weight(establishmentLegalNameColumnWeight).fillMaxWidth()
        ) {
            // A null legal name is replaced by the no_legal_name string resource.
            Text(
                text = establishmentInfo.establishmentInfo.legalName ?: stringResource(Res.string.no_legal_name),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // AnimatedContent is keyed on the width check, so a resize from 1200.dp to 1000.dp
        // animates from the text button to the icon button. Both forms pass the same item to
        // onSeeDetailsRequest.
        EstablishmentTableCell(
            modifier = Modifier.weight(seeDetailsColumnWeight)
        ) {
            // Wide layouts show a text button, narrow ones an icon button
            AnimatedContent(totalWidth >= 1110.dp) { visible ->
                if (visible) {
                    TextButton(onClick = { onSeeDetailsRequest(establishmentInfo) }) {
                        Text(text = "See Details")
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
 * The RowScope receiver means this can only be called inside a Row, where the caller's modifier
 * can use weight. Children stack vertically with 4.dp gaps and are centered horizontally. With the
 * default empty content, the cell still takes its weighted width.
 */
@Composable
fun RowScope.EstablishmentTableCell(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit = {}
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content
    )
}
