/*
 * Draws one establishment as a selectable card row. The row has a 56 dp logo slot, the
 * establishment name with the search keyword highlighted, and a red warning icon while a sync
 * error is set. The caller only supplies the establishment, the keyword and the selection state;
 * the card styling for selection comes from SelectableCardView.
 */
package vet.inpulse.app.registration.views.establishment

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Building
import compose.icons.fontawesomeicons.solid.ExclamationCircle

import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.core.models.model.Establishment

/**
 * The modifier is applied to the inner Row, not to the card, so padding passed here ends up inside
 * the card border.
 */
@Composable
fun EstablishmentItemView(
    modifier: Modifier = Modifier,
    establishment: Establishment,
    keyword: String = "",
    isSelected: Boolean = false,
) {
    SelectableCardView(isSelected = isSelected) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 56 dp box keeps the name starting at the same x position whether it holds
            // the logo, the loading spinner or the fallback icon.
            Box(
                modifier = Modifier.size(56.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // A null logoUrl skips the network request entirely and shows the building icon
                // instead.
                if (establishment.logoUrl != null) {
                    // The subcomposing variant is needed for the loading slot to show a spinner.
                    // currentOrThrow fails at composition if no image loader has been provided
                    // above this view. ContentScale.Inside only shrinks the logo, never enlarges
                    // it.
                    SubcomposeAsyncImage(
                        model = ImageRequest.Builder(LocalPlatformContext.current)
                            .data(establishment.logoUrl)
                            .crossfade(true)
                            .build(),
                        contentDescription = null,
                        imageLoader = LocalImageLoader.currentOrThrow,
                        modifier = Modifier.clip(MaterialTheme.shapes.medium),
                        loading = {
                            CircularProgressIndicator()
                        },
                        contentScale = ContentScale.Inside,
                    )
                } else {
                    Icon(
                        imageVector = FontAwesomeIcons.Solid.Building,
                        contentDescription = null,
                    )
                }
            }
            // fillMaxWidth takes the width left after the logo and the 8 dp gap. SpaceBetween then
            // pushes the warning icon to the far end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Long names wrap to at most two lines and are ellipsized after that.
                HighlightedText(
                    text = establishment.name,
                    keyword = keyword,
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // Shown only while the establishment has a pending sync error
                AnimatedVisibility(visible = establishment.syncError != null) {
                    Icon(
                        imageVector = FontAwesomeIcons.Solid.ExclamationCircle,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}

/**
 * The theme block is empty, so this preview renders no establishment item.
 */
@Preview
@Composable
fun EstablishmentItemViewPreview() {
    MaterialTheme {

    }
}
