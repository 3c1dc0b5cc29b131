/*
 * Renders an establishment logo according to its LogoState, implemented as a class so an instance
 * fits wherever a composable AnimatedContentScope.(LogoState) -> Unit content lambda is expected.
 * Failed shows an error text, Ready loads the URL through Coil with the shared image loader,
 * Uploading shows a progress ring with a percentage label, and any other state shows a building
 * icon. The upload fraction comes from the constructor, not from the state, so new progress needs
 * a new instance.
 */
package vet.inpulse.app.registration.views.establishment

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Building
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_to_load_image
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull

/**
 * The fraction is fixed for the life of the instance and may be null.
 */
internal class LogoStateContent(
    private val logoUploadingPercentage: Float?,
) : @Composable AnimatedContentScope.(LogoState) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, targetState: LogoState) {
        // States not matched by the three branches below fall through to the icon.
        when (targetState) {
            is LogoState.Failed -> {
                val message = stringResource(Res.string.error_to_load_image)
                Text(message, style = MaterialTheme.typography.bodyMedium)
            }

            is LogoState.Ready -> {
                val modifier = Modifier
                    .aspectRatio(1f)
                    .wrapContentSize()

                // The request is rebuilt on each recomposition of this branch; crossfade fades the
                // image in once it loads.
                val request = ImageRequest.Builder(LocalPlatformContext.current)
                    .data(targetState.url)
                    .crossfade(true)
                    .build()
                // The spinner shows until the image arrives; currentOrThrow throws if no image
                // loader was provided above this composable.
                SubcomposeAsyncImage(
                    model = request,
                    contentDescription = null,
                    imageLoader = LocalImageLoader.currentOrThrow,
                    modifier = modifier,
                    loading = {
                        CircularProgressIndicator()
                    },
                    contentScale = ContentScale.Inside,
                )
            }

            is LogoState.Uploading -> {
                Box(contentAlignment = Alignment.Center) {
                    // With a null fraction the Box stays empty, so nothing is drawn while
                    // uploading.
                    logoUploadingPercentage?.let { progress ->
                        CircularProgressIndicator(modifier = Modifier.size(96.dp), progress = { progress })
                        // The fraction is scaled to percent before formatting, e.g. 0.5 becomes 50
                        // and then gets the % sign.
                        Text("${progress.times(100).formatAsStringOrDashIfNull(0)}%", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            else -> {
                Icon(imageVector = FontAwesomeIcons.Solid.Building, contentDescription = null)
            }
        }
    }
}
