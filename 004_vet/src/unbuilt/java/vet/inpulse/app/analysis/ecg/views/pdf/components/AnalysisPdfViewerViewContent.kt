/*
 * Renders one page of an ECG report as an image, choosing what to draw from the page's generation
 * status. A generated page is shown in a zoomable Coil image at its original resolution. A failed
 * page shows an error icon, a heading, the cause message and a retry button wired to the callback
 * given at construction. A page still generating shows a spinner with a label. Nothing is drawn
 * while there is no page or no status.
 */
package vet.inpulse.app.analysis.ecg.views.pdf.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentLate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Precision
import coil3.size.Scale
import coil3.size.Size

import com.github.panpf.zoomimage.CoilZoomAsyncImage

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cause_text
import zalnenex.app.generated.resources.generating_pdf
import zalnenex.app.generated.resources.unable_to_generate_image_for_this_report

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.localImageLoader
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

/**
 * onTryAgainRequest is the class's only state, and only the error branch's button invokes it.
 */
internal class AnalysisPdfViewerViewContent(private val onTryAgainRequest: () -> Unit) {

    /**
     * The operator extension on AnimatedContentScope lets callers inside an AnimatedContent block
     * call an instance like a composable function. The body itself never uses the scope.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(pdf: EcgReportState.PageAsImage?) {
        // The safe call turns a null pdf into a null status, so both cases fall to the null
        // branch. Smart-casting status lets each branch read its own data or message.
        when (val status = pdf?.status) {
            is EcgReportState.Status.Generated -> {

                val modifier = Modifier.Companion
                    .fillMaxSize()

                // Size.ORIGINAL with Precision.EXACT makes Coil decode at the source resolution
                // instead of the view size, so zooming in keeps detail. Scale.FIT keeps the whole
                // page inside the bounds.
                CoilZoomAsyncImage(
                    model = ImageRequest.Builder(LocalPlatformContext.current)
                        .data(status.data)
                        .scale(Scale.FIT)
                        .precision(Precision.EXACT)
                        .size(Size.ORIGINAL)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    imageLoader = localImageLoader.currentOrThrow,
                    modifier = modifier,
                    filterQuality = FilterQuality.High,
                )

            }

            is EcgReportState.Status.Error -> {
                Column(
                    modifier = Modifier.Companion.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.AssignmentLate,
                        contentDescription = null,
                        modifier = Modifier.Companion.size(42.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    Text(
                        text = stringResource(Res.string.unable_to_generate_image_for_this_report),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The label and the message go into one Text with two span styles. The label
                    // takes titleSmall plus ": ", and the message takes bodyMedium, so they read
                    // as one run with different weights.
                    val annotated = buildAnnotatedString {
                        withStyle(MaterialTheme.typography.titleSmall.toSpanStyle()) {
                            append("${stringResource(Res.string.cause_text)}: ")
                        }

                        withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                            append(status.message)
                        }
                    }

                    Text(
                        text = annotated,
                    )

                    // The button only forwards the click. This class never changes the status
                    // itself, so the view changes only when a new pdf value arrives.
                    Button(onClick = onTryAgainRequest, modifier = Modifier.Companion.align(Alignment.Companion.CenterHorizontally)) {
                        Text(text = "Try again")
                    }
                }
            }

            // Generating is matched by equality rather than a type check, so it is a singleton
            // status, unlike Generated and Error, which carry data.
            EcgReportState.Status.Generating -> {
                Column(
                    modifier = Modifier.Companion.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.Companion.size(48.dp),
                    )
                    Text(
                        text = stringResource(Res.string.generating_pdf),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // This branch covers both a missing page and a page with a null status, and leaves the
            // area empty instead of showing a placeholder.
            null -> Unit
        }
    }
}
