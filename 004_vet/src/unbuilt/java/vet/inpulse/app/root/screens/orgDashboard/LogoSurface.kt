/*
 * Shows the organisation logo in a 450 dp surface with the theme's medium shape, and loads the
 * picture through Coil from the url of a ready LogoState. Because the state is read during
 * composition, a change to it recomposes the surface and builds a new image request. A state that
 * is not ready gives the request null data. A progress spinner fills the slot while the request is
 * loading.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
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

private class LogoSurface(
    private val logoState: State<LogoState>,
): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Surface(
            Modifier
                .size(450.dp),
            shape = MaterialTheme.shapes.medium,
        ) {
            val context = LocalPlatformContext.current
            // currentOrThrow fails at composition time if no ancestor provides localImageLoader.
            val imageLoader = localImageLoader.currentOrThrow

            // Only a ready logo state carries an image url
            val state = logoState.value
            val model = (state as? LogoState.Ready)?.url

            // FillWidth scales the image to the 450 dp width and keeps its aspect ratio, so a tall
            // image runs past the box and is cut by the surface's shape.
            SubcomposeAsyncImage(
                model =
                ImageRequest.Builder(context)
                    .data(model)
                    .crossfade(true)
                    .build(),
                imageLoader = imageLoader,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize(),
                loading = { CircularProgressIndicator() },
                contentScale = ContentScale.FillWidth,
            )
        }
    }
}
