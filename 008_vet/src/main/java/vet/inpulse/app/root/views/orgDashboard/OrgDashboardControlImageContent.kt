package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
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
 * The organization's logo in a 150 dp square that calls [image] when clicked: the loaded image, the
 * upload progress, an error text, or a placeholder icon when there is no logo.
 */
@Composable
fun OrgDashboardControlImageContent(
    image: () -> Unit,
    logoState: LogoState,
    logoUploadingPercentage: Float?,
) {
    val logoSize = 150.dp
    Box(
        modifier = Modifier
            .padding(vertical = 8.dp)
            .clip(MaterialTheme.shapes.medium)
            .size(logoSize)
            .clickable(onClick = image),
        contentAlignment = Alignment.Center
    ) {
        AnimatedContent(logoState) { state ->
            when (state) {
                is LogoState.Failed -> Text(
                    text = stringResource(Res.string.error_to_load_image),
                    style = MaterialTheme.typography.bodyMedium,
                )

                is LogoState.Ready -> SubcomposeAsyncImage(
                    model = ImageRequest.Builder(LocalPlatformContext.current)
                        .data(state.url)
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

                // The percentage is a 0..1 fraction; without one only an empty box is drawn.
                is LogoState.Uploading -> Box(contentAlignment = Alignment.Center) {
                    logoUploadingPercentage?.let { percentage ->
                        CircularProgressIndicator(
                            progress = { percentage },
                            modifier = Modifier.size(96.dp),
                        )
                        Text(
                            text = "${percentage.times(100).formatAsStringOrDashIfNull(0)}%",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                LogoState.NoLogo -> Icon(
                    imageVector = Icons.Default.SettingsSystemDaydream,
                    contentDescription = null,
                    modifier = Modifier.size(logoSize),
                )
            }
        }
    }
}
