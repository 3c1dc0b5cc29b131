/*
 * Picks what to draw for a LogoState: an error message, the logo image loaded from its URL, an
 * upload progress ring with a percentage, or a placeholder icon. The class is itself a composable
 * function with an AnimatedContentScope receiver, so an instance can be passed as the content
 * block of an AnimatedContent keyed on LogoState. The upload fraction comes from the constructor,
 * not from the state.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsSystemDaydream
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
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

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_to_load_image

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull

/**
 * The fraction feeds the ring as given and is multiplied by 100 for the label, so 0.42 draws a
 * ring 42 percent full with 42 before the percent sign.
 */
private class LogoStateContent(
    private val logoUploadingPercentage: Float?
) : @Composable AnimatedContentScope.(LogoState) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        state: LogoState
    ) {
        when (state) {
            is LogoState.Failed -> {
                Text(
                    text = stringResource(Res.string.error_to_load_image),
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            is LogoState.Ready -> {
                // A spinner shows until the request finishes. currentOrThrow fails if no image
                // loader was provided higher in the composition.
                SubcomposeAsyncImage(
                    model = ImageRequest
                        .Builder(LocalPlatformContext.current)
                        .data(state.url)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    imageLoader = LocalImageLoader.currentOrThrow,
                    loading = { CircularProgressIndicator() },
                    contentScale = ContentScale.Inside,
                    modifier = Modifier.aspectRatio(1f).wrapContentSize()
                )
            }

            is LogoState.Uploading -> {
                Box(
                    contentAlignment = Alignment.Center
                ) {
                    // With a null fraction the Box stays empty, so nothing is shown while
                    // uploading.
                    if (logoUploadingPercentage != null) {
                        CircularProgressIndicator(modifier = Modifier.size(96.dp),
                            progress = { logoUploadingPercentage })
                        Text(text = logoUploadingPercentage.times(100)
                            .formatAsStringOrDashIfNull(0) + "%",
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            else -> {
                // Covers every LogoState not matched above.
                Icon(modifier = Modifier.size(150.dp), imageVector = Icons.Default.SettingsSystemDaydream,
                    contentDescription = null)
            }

        }
    }
}
