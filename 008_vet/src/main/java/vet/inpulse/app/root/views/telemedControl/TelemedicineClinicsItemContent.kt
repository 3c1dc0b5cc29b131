/*
 * Renders one clinic entry in a telemedicine center's list: the organization's logo, or an
 * initials avatar when it has none, followed by its name. The function extends ColumnScope, so it
 * can only be called inside a Column. The logo loads asynchronously through the image loader
 * provided by LocalImageLoader.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.views.AvatarWithInitials
import vet.inpulse.core.client.apis.incloud.OrganizationFromTelemedicineCenterDTO

@Composable
internal fun ColumnScope.TelemedicineClinicsItemContent(organization: OrganizationFromTelemedicineCenterDTO) {
    // The 48dp minimum height keeps the row tall enough even when the 36dp logo or a short name
    // would make it smaller.
    Row(
        modifier = Modifier.heightIn(min = 48.dp).padding(start = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Null, empty and whitespace-only URLs all count as having no logo and fall through to the
        // avatar.
        if (!organization.imageUrl.isNullOrBlank()) {
            // A spinner fills the 36dp slot while the logo loads. currentOrThrow throws if no
            // image loader has been provided above this composable.
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(LocalPlatformContext.current)
                    .data(organization.imageUrl)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                imageLoader = LocalImageLoader.currentOrThrow,
                modifier = Modifier
                    .size(36.dp)
                    .clip(MaterialTheme.shapes.small),
                loading = { CircularProgressIndicator() },
                contentScale = ContentScale.Crop
            )
        } else {
            AvatarWithInitials(fullName = organization.name)
        }
        // The name shows in both branches, next to either the logo or the avatar.
        Text(
            text = organization.name,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
