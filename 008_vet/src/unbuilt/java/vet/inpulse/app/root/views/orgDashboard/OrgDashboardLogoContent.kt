/*
 * Shows an organization logo area that switches on the LogoState. A failure shows an error text, a
 * ready state loads the image from its URL with a spinner until it arrives, an upload shows
 * progress, and any other state shows a placeholder business icon. The upload fraction comes from
 * the constructor rather than from the state, so a new instance is needed to show a new value.
 */
package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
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

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_to_load_image

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull

/**
 * The upload fraction stays null until progress is known, and only the Uploading branch reads it.
 */
internal class OrgDashboardLogoContent(
	private val logoUploadingPercentage: Float?
) {
	
	/**
	 * As an AnimatedContentScope extension, this can only be called where that receiver exists,
	 * such as inside AnimatedContent's content lambda.
	 */
	@Composable
	fun AnimatedContentScope.Content(state: LogoState) {
		
		if (state is LogoState.Failed) {
			Text(
				text = stringResource(Res.string.error_to_load_image),
				style = MaterialTheme.typography.bodyMedium
			)
		} else if (state is LogoState.Ready) {
			// currentOrThrow fails when no image loader has been provided to the composition.
			SubcomposeAsyncImage(
				modifier = Modifier.aspectRatio(1f).wrapContentSize(),
				contentDescription = null,
				contentScale = ContentScale.Inside,
				imageLoader = LocalImageLoader.currentOrThrow,
				model = ImageRequest.Builder(LocalPlatformContext.current)
					.data(state.url)
					.crossfade(true)
					.build(),
				loading = {
					Box(contentAlignment = Alignment.Center) {
						CircularProgressIndicator(
							modifier = Modifier.size(96.dp)
						)
					}
				}
			)
		} else if (state is LogoState.Uploading) {
			
			Box(
				contentAlignment = Alignment.Center
			) {
				
				// Progress is only shown once a percentage has been reported
				if (logoUploadingPercentage != null) {
					
					// Material3 expects a fraction from 0 to 1 here.
					CircularProgressIndicator(
						progress = { logoUploadingPercentage },
						modifier = Modifier.size(96.dp)
					)
					
					// The fraction is scaled by 100 before formatting, so 0.42 shows as the
					// formatted 42 followed by a percent sign, centered over the ring.
					Text(
						text = formatAsStringOrDashIfNull(num = logoUploadingPercentage * 100) + "%",
						style = MaterialTheme.typography.bodyMedium
					)
				}
			}
		} else {
			// Fallback for every LogoState not matched above.
			Icon(
				imageVector = Icons.Default.Business,
				contentDescription = null,
				modifier = Modifier.size(150.dp)
			)
		}
	}
}
