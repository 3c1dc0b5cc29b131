/*
 * Draws one patient row of a telemedicine table as a Row of weighted cells, each built by
 * PatientTableCell, which centers its content in a Column. The caller passes one weight per
 * column, so each column's share of the row width is set from outside. The row stores its own
 * width in tableWidth and uses it to choose between a text button and an icon button for opening
 * details. Both buttons pass the same patient item to onSeeDetailsRequest, and a missing species
 * or owner name falls back to a localized unknown text.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.unknown_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineAnimalInfoItem

@Composable
fun TelemedicinePatientTableView(
    modifier: Modifier = Modifier,
    patientInfo: TelemedicineAnimalInfoItem,
    animalImageColumnWeight: Float,
    animalNameColumnWeight: Float,
    animalSpeciesAndBreedColumnWeight: Float,
    animalWeightColumnWeight: Float,
    animalAgeColumnWeight: Float,
    animalOwnerColumnWeight: Float,
    seeDetailsColumnWeight: Float,
    patientLogoUrl: String?,
    onSeeDetailsRequest: (TelemedicineAnimalInfoItem) -> Unit,
) {
    // The value starts at 0.dp, which is below the 1110.dp threshold, so the first frame shows the
    // icon button until a real width is known.
    var tableWidth by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current

    BoxWithConstraints {
        // This state is written during composition. maxWidth is only the upper bound from the
        // parent's constraints, and onPlaced below later replaces it with the width the Row
        // actually gets.
        tableWidth = maxWidth

        Row(
            modifier = modifier.onPlaced {
                // The placed size is in pixels, so it is converted with the current density before
                // it is compared with the dp threshold. For example, 2220 px at density 2.0 gives
                // 1110.dp, which selects the text button.
                tableWidth = with(density) { it.size.width.toDp() }
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the image cell gets extra bottom padding, which sets it apart from the text
            // cells.
            PatientTableCell(
                modifier = Modifier.weight(animalImageColumnWeight).padding(bottom = 8.dp),
            ) {
                val context = LocalPlatformContext.current
                val imageRequest = ImageRequest.Builder(context)
                    .data(patientLogoUrl)
                    .crossfade(true)
                    .build()
                // A spinner shows while loading, and the result is cropped into a 68dp circle.
                // currentOrThrow fails if no ancestor provides an image loader.
                SubcomposeAsyncImage(
                    model = imageRequest,
                    contentDescription = null,
                    imageLoader = LocalImageLoader.currentOrThrow,
                    modifier = Modifier.size(68.dp).clip(CircleShape),
                    loading = {
                        CircularProgressIndicator()
                    },
                    contentScale = ContentScale.Crop,
                )
            }

            PatientTableCell(
                modifier = Modifier.weight(animalNameColumnWeight),
            ) {
                // With softWrap false, text breaks only at explicit newlines, so a long name stays
                // on one line and ends in an ellipsis at the cell edge, even though maxLines
                // allows 2.
                Text(
                    text = patientInfo.patientInfo.name,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2
                )
            }

            PatientTableCell(
                modifier = Modifier.weight(animalSpeciesAndBreedColumnWeight),
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A null species shows the localized unknown text instead of an empty line.
                    Text(
                        text = patientInfo.patientSpecies?.name ?: stringResource(Res.string.unknown_text),
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 2,
                    )

                    // The breed line is omitted when absent, with no placeholder, so that cell can
                    // show one line or two.
                    if (patientInfo.patientBreed != null) {
                        Text(
                            text = patientInfo.patientBreed.name,
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 2,
                        )
                    }
                }
            }

            PatientTableCell(
                modifier = Modifier.weight(animalWeightColumnWeight),
            ) {
                // The weight is shown through toString, with no unit or number formatting.
                Text(
                    text = patientInfo.patientInfo.weight.toString(),
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2
                )
            }

            PatientTableCell(
                modifier = Modifier.weight(animalAgeColumnWeight),
            ) {
                Text(
                    text = patientInfo.patientAge,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2
                )
            }

            PatientTableCell(
                modifier = Modifier.weight(animalOwnerColumnWeight),
            ) {
                // A null owner name falls back to the same unknown text used for species.
                Text(
                    text = patientInfo.patientInfo.ownerName ?: stringResource(Res.string.unknown_text),
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2
                )
            }

            PatientTableCell(
                modifier = Modifier.weight(seeDetailsColumnWeight),
            ) {
                // Wide tables show a text button, narrow ones an icon button
                AnimatedVisibility(
                    visible = tableWidth >= 1110.dp
                ) {
                    // The button content is empty here, and the click hands this row's item to the
                    // caller.
                    TextButton({
                        onSeeDetailsRequest.invoke(patientInfo)
                    }) {

                    }
                }

                // The two visibility conditions are exact complements, so only one button is
                // targeted as visible at a time. During the enter and exit animations, both can be
                // on screen for a moment.
                AnimatedVisibility(
                    visible = tableWidth < 1110.dp
                ) {
                    IconButton({
                        onSeeDetailsRequest.invoke(patientInfo)
                    }) {

                    }
                }
            }
        }
    }
}

/**
 * As a RowScope extension, callers can build the modifier with Modifier.weight. The cell centers
 * its children horizontally and spaces them 4dp apart.
 */
@Composable
fun RowScope.PatientTableCell(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit = {}
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content lambda runs in ColumnScope, so stacked items such as species and breed are
        // placed vertically.
        content()
    }
}
