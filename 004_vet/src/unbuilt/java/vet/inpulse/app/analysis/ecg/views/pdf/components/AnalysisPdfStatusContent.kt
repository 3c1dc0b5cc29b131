/*
 * Shows the preview slot for an ECG report's status, as content that an AnimatedContent can call
 * with each new status. The class is itself a composable function type with an
 * AnimatedContentScope receiver, so its invoke takes that scope as its first argument and the
 * status as its second. Size and text color are fixed at construction. The color is held as a
 * State and read during composition, so a change to it recomposes the branches that use it.
 */
package vet.inpulse.app.analysis.ecg.views.pdf.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentLate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Precision
import coil3.size.Scale

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.unable_to_generate_image_for_this_report

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

/**
 * imageWidth and imageHeight are used as the dp layout size and, multiplied by four, as the pixel
 * size the image is decoded at.
 */
internal class AnalysisPdfStatusContent(
    private val imageWidth: Int,
    private val imageHeight: Int,
    private val cardTextColor: State<Color>
) : @Composable AnimatedContentScope.(EcgReportState.Status) -> Unit {
    /**
     * Called by the animated content host for each status it shows; the scope argument is not
     * used.
     */
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        status: EcgReportState.Status
    ) {
        // Generating is matched by equality and the other two statuses by type, because they carry
        // data. For Generated, a 300 by 200 slot requests a 1200 by 800 decode, scaled with FIT at
        // exact precision, then drawn at 300.dp by 200.dp with high filter quality; currentOrThrow
        // throws when no image loader has been provided.
        when(status) {
            // The box takes the image's size, so the spinner fills the same area the image will
            // later occupy.
            EcgReportState.Status.Generating -> Box(
                modifier = Modifier.size(imageWidth.dp, imageHeight.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = cardTextColor.value,
                    strokeWidth = 2.dp
                )
            }
            is EcgReportState.Status.Generated -> AsyncImage(
                model = ImageRequest.Builder(LocalPlatformContext.current)
                    .data(status.data)
                    .scale(Scale.FIT)
                    .precision(Precision.EXACT)
                    .size(imageWidth * 4, imageHeight * 4)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                imageLoader = LocalImageLoader.currentOrThrow,
                modifier = Modifier.size(
                    imageWidth.dp,
                    imageHeight.dp
                ),
                filterQuality = FilterQuality.High,
            )
            is EcgReportState.Status.Error -> {
                // Unlike the other branches, this row has no fixed size, so its width is that of
                // the icon, the gap and the text together.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.AssignmentLate,
                        contentDescription = null,
                        modifier = Modifier.size(42.dp),
                        tint = cardTextColor.value
                    )
                    // The message comes from the generated string resources and uses the card text
                    // color.
                    Text(
                        text = stringResource(Res.string.unable_to_generate_image_for_this_report),
                        color = cardTextColor.value,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
