/*
 * Shows the establishment logo in a clipped square with a spinner while it loads. Reading
 * `logoState.value` during composition subscribes this composable to that state. When the state
 * becomes `LogoState.Ready`, recomposition builds a new Coil request for its URL and hands it to
 * `SubcomposeAsyncImage` along with the image loader from composition.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.utils.LogoState

class EstablishmentLogoPreview(
    private val logoState: State<LogoState>
) {
    /**
     * Logo preview; loads the logo URL only when the logo state is ready.
     */
    @Composable
    operator fun invoke() {
        // Modifier order matters: the clip uses the theme's medium shape, `aspectRatio(1.0f)`
        // makes the box square, and `wrapContentSize` lets the image take its own size inside it.
        val modifier = Modifier
            .clip(shape = MaterialTheme.shapes.medium)
            .aspectRatio(1.0f)
            .wrapContentSize()
        // The request is rebuilt on every recomposition from whatever the logo state holds at that
        // moment.
        val request = run {
            // The safe cast yields null for every state other than `Ready`, so `data` receives
            // null until a URL exists.
            val ready = logoState.value as? LogoState.Ready
            ImageRequest.Builder(LocalPlatformContext.current)
                .data(ready?.url)
                .crossfade(true)
                .build()
        }
        // The loading slot shows the spinner while a request is in flight. `currentOrThrow` throws
        // if no image loader was provided higher in the tree.
        SubcomposeAsyncImage(
            model = request,
            contentDescription = null,
            imageLoader = LocalImageLoader.currentOrThrow,
            modifier = modifier,
            loading = { CircularProgressIndicator() },
            contentScale = ContentScale.Fit
        )
    }
}
