/*
 * Picks one view per LogoState. Failed shows an error text. Ready shows an image fetched through
 * the app's image loader. Uploading shows a progress ring with a percentage. NoLogo or a null
 * state shows a placeholder icon. Only the Uploading branch reads logoUploadingPercentage, and
 * only the placeholder branch reads placeholderSize.
 */
package vet.inpulse.app.registration.views.establishment

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsSystemDaydream
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_to_load_image
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull

/**
 * A logo in each of its states: the loaded image, the upload progress as a ring with its
 * percentage (the fraction is 0..1), an error text, or a placeholder icon when there is no logo.
 */
@Composable
fun UploadingLogoContent(
    logoState: LogoState?,
    logoUploadingPercentage: Float?,
    placeholderSize: Dp = 150.dp,
) {
    // In the Ready branch, a spinner shows while the url loads. LocalImageLoader must be provided
    // above this composable, or currentOrThrow throws. A null state is handled with NoLogo in the
    // last branch.
    when (logoState) {
        is LogoState.Failed -> Text(
            text = stringResource(Res.string.error_to_load_image),
            style = MaterialTheme.typography.bodyMedium,
        )

        is LogoState.Ready -> SubcomposeAsyncImage(
            model = ImageRequest.Builder(LocalPlatformContext.current)
                .data(logoState.url)
                .crossfade(true)
                .build(),
            contentDescription = null,
            imageLoader = LocalImageLoader.currentOrThrow,
            contentScale = ContentScale.Inside,
            modifier = Modifier
                .aspectRatio(1f)
                .wrapContentSize(),
            loading = { CircularProgressIndicator() },
        )

        // Without a percentage only an empty box is drawn.
        is LogoState.Uploading -> Box(contentAlignment = Alignment.Center) {
            // The same fraction drives the ring and the label. The label multiplies it by 100
            // before formatting, so 0.42 becomes 42 and is shown with a trailing "%".
            logoUploadingPercentage?.let { percentage ->
                CircularProgressIndicator(
                    progress = { percentage },
                    modifier = Modifier.size(96.dp),
                )
                // The Box centres both children on top of each other, so the label sits inside the
                // 96 dp ring.
                Text(
                    text = "${percentage.times(100).formatAsStringOrDashIfNull(0)}%",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // A null state falls here too and draws the placeholder icon at placeholderSize, which is
        // 150 dp unless the caller passes another size.
        LogoState.NoLogo, null -> Icon(
            imageVector = Icons.Default.SettingsSystemDaydream,
            contentDescription = null,
            modifier = Modifier.size(placeholderSize),
        )
    }
}
