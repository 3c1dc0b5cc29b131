/*
 * Shows the organization logo in a 450 dp Material surface, loading it with Coil through the
 * app-wide image loader and showing a spinner while the request is in flight.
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
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.utils.LogoState

@Composable
private fun OrgLogoPreview(
    logoState: State<LogoState>,
) {
    Surface(
        modifier = Modifier.size(450.dp),
        shape = MaterialTheme.shapes.medium
    ) {
        // The request is rebuilt from logoState.value during composition, so a new state yields a
        // new request; only a Ready state supplies a URL, and every other state passes null as the
        // data. currentOrThrow fails if no LocalImageLoader is provided above this composable.
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(LocalPlatformContext.current)
                .data((logoState.value as? LogoState.Ready)?.url)
                .crossfade(true)
                .build(),
            contentDescription = null,
            imageLoader = LocalImageLoader.currentOrThrow,
            modifier = Modifier.fillMaxSize(),
            loading = { CircularProgressIndicator() },
            contentScale = ContentScale.FillWidth
        )
    }
}
