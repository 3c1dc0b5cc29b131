/*
 * Shows the content of one report page card by the state of its PDF page: a spinner while the page
 * is being generated, the page image once it exists, or an icon and message if it failed. The
 * class keeps fixed sizes and a shared text colour state. Each call reads the colour's current
 * value, so the spinner, icon and text follow any change to it.
 */
package vet.inpulse.app.analysis.ecg.views.pdf.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentLate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus

/**
 * The width and height serve twice: as dp sizes for the placeholder and image boxes, and, times
 * four, as the pixel size asked of the image decoder.
 */
internal class AnalysisPdfPagesItemViewContent(
    private val imageWidth: Int,
    private val imageHeight: Int,
    private val cardTextColor: State<Color>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        status: EcgReportPdfStatus
    ) {
        when (status) {
            EcgReportPdfStatus.Generating -> {
                // The spinner box takes the image's exact dp size, so the card keeps the same size
                // when generation ends and the image replaces it.
                Box(
                    modifier = Modifier
                        .size(width = imageWidth.dp, height = imageHeight.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = cardTextColor.value,
                        strokeWidth = 2.dp
                    )
                }
            }

            is EcgReportPdfStatus.Generated -> {
                // Asks for the image at four times the layout size, so 200 by 280 becomes 800 by
                // 1120 pixels. FIT keeps the page's aspect ratio inside that bound, and EXACT with
                // high filter quality keeps the page sharp when drawn smaller. An image loader
                // must be provided above this composable, or currentOrThrow throws.
                AsyncImage(
                    modifier = Modifier
                        .size(width = imageWidth.dp, height = imageHeight.dp),
                    model = LocalPlatformContext.current.let { context ->
                        ImageRequest
                            .Builder(context)
                            .data(status.data)
                            .scale(Scale.FIT)
                            .precision(Precision.EXACT)
                            .size(imageWidth * 4, imageHeight * 4)
                            .crossfade(true)
                            .build()
                    },
                    contentDescription = null,
                    imageLoader = LocalImageLoader.currentOrThrow,
                    filterQuality = FilterQuality.High,
                )
            }

            is EcgReportPdfStatus.Error -> {
                // The error row has no fixed size, so in this state the card's height follows the
                // icon and text, not the image size.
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
