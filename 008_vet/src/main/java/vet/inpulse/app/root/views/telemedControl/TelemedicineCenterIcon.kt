/*
 * Picks a 36 dp leading icon for a telemedicine center row. When the center has a usable image
 * URL, it loads a remote image through the app's image loader with a crossfade, clipped to the
 * theme's small shape, and shows a small spinner while loading. Otherwise it shows a stock groups
 * icon.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

// Shows the center's image when it has one, otherwise a generic groups icon.
@Composable
internal fun TelemedicineCenterIcon(
    group: IncloudTelemedicineCenterDTO,
) {
    // Null, empty and whitespace-only URLs all skip loading; for example, "  " goes straight to
    // the fallback icon.
    if (!group.imageUrl.isNullOrBlank()) {
        val request = ImageRequest.Builder(LocalPlatformContext.current)
            .data(group.imageUrl)
            .crossfade(true)
            .build()

        SubcomposeAsyncImage(
            model = request,
            contentDescription = null,
            imageLoader = LocalImageLoader.currentOrThrow,
            modifier = Modifier
                .size(36.dp)
                .clip(MaterialTheme.shapes.small),
            loading = {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            },
            contentScale = ContentScale.Crop,
        )
        // Returning here stops the fallback icon from also being drawn after the image.
        return
    }

    Icon(
        Icons.Default.Groups,
        contentDescription = null,
        modifier = Modifier.size(36.dp),
    )
}
