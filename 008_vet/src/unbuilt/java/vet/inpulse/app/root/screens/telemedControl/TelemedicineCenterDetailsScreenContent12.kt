/*
 * Shows the logo in a fixed 450 dp surface with the theme's medium shape, loaded through the image
 * loader taken from the localImageLoader composition local. The image source comes from a
 * LogoState holder. Only the Ready state supplies a URL, and every other state passes null as the
 * request data. While the image loads, a GradientShadowBox placeholder fills the slot.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import vet.inpulse.app.localImageLoader
import vet.inpulse.app.shared.utils.LogoState

class TelemedicineCenterDetailsScreenContent12(
    private val logoState: State<LogoState>
) {
    
    /**
     * Reading logoState.value during composition makes this recompose and rebuild the ImageRequest
     * whenever the logo state changes.
     */
    @Composable
    operator fun invoke() {
        // currentOrThrow throws if no loader was provided to localImageLoader higher in the tree.
        // crossfade blends the loaded image in, and FillWidth scales it to the surface width.
        Surface(
            modifier = Modifier.size(450.dp),
            shape = MaterialTheme.shapes.medium,
            content = {
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(LocalPlatformContext.current).data(
                        when (val state = logoState.value) {
                            is LogoState.Ready -> state.url
                            else -> null
                        }
                    ).crossfade(true).build(),
                    imageLoader = localImageLoader.currentOrThrow,
                    contentDescription = null,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxSize(),
                    loading = {
                        GradientShadowBox()
                    }
                )
            }
        )
    }
}
