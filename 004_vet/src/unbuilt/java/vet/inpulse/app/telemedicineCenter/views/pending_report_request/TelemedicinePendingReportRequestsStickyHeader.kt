/*
 * Draws the header for one telemedicine center in a lazy list: a colored card holding a small
 * round picture (or a fallback icon) followed by the center's name. The class takes the center,
 * its colors and the expanded flag when it is built. Its invoke then draws the card using the list
 * item's scope so the card can span the parent's width. The image loader comes from a composition
 * local that must be provided whenever a picture is actually loaded.
 */
package vet.inpulse.app.telemedicineCenter.views.pending_report_request

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsSystemDaydream
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import vet.inpulse.app.localImageLoader
import vet.inpulse.app.telemedicineCenter.data.TelemedicineCenterItem

class TelemedicinePendingReportRequestsStickyHeader(
    private val expanded: Boolean,
    private val centerColor: Color,
    private val centerContentColor: Color,
    private val center: TelemedicineCenterItem
) {

    /**
     * Being an operator invoke, an instance can be called like a composable function from a sticky
     * header block, passing that block's LazyItemScope.
     */
    @Composable
    operator fun invoke(
        stickyHeader: LazyItemScope,
        it: Int
    )
    {
        // When expanded, the bottom corners are set to zero so the card's lower edge is flat;
        // collapsed, all four corners keep the theme's medium rounding.
        val shape =
            if (expanded) MaterialTheme.shapes.medium.copy(
                bottomEnd = CornerSize(0.dp),
                bottomStart = CornerSize(0.dp)
            )
            else MaterialTheme.shapes.medium

        val cardColors = CardDefaults.cardColors(
            containerColor = centerColor,
            contentColor = centerContentColor
        )

        Card(
            modifier = with(stickyHeader) {
                Modifier.fillParentMaxWidth()
            },
            shape = shape,
            colors = cardColors,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // One remembered painter serves both as the loading placeholder and as the plain
                // icon, so both paths show the same vector.
                val fallBackPainter = rememberVectorPainter(Icons.Default.SettingsSystemDaydream)
                // Previews (inspection mode) and centers without a picture URL skip network
                // loading and show only the vector icon.
                if (!LocalInspectionMode.current && center.pictureUrl != null) {
                    // currentOrThrow throws if no image loader was provided, so this branch needs
                    // localImageLoader in the composition.
                    AsyncImage(
                        model = ImageRequest.Builder(LocalPlatformContext.current)
                            .data(center.pictureUrl)
                            .build(),
                        contentDescription = null,
                        imageLoader = localImageLoader.currentOrThrow,
                        modifier = Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .border(
                                1.dp,
                                centerContentColor
                            ),
                        contentScale = ContentScale.Crop,
                        placeholder = fallBackPainter
                    )
                } else {
                    Icon(
                        painter = fallBackPainter,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                }
                // Sets an 8 dp gap between the 18 dp picture and the name; the Row centers both
                // horizontally.
                Spacer(Modifier.width(8.dp))

                Text(
                    text = center.name,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}
