/*
 * Shows one ECG report page inside an animated content transition, picking a view from the page's
 * PDF status. A null page or null status draws nothing. A generating status shows a centered
 * spinner with a label. A generated status passes the status data to a zoomable Coil image. An
 * error status shows an icon, a heading, a cause line that depends on the error subtype, and a
 * retry button that calls the callback given at construction. The class keeps no state besides
 * that callback, so each recomposition builds its output from the passed state and composition
 * locals.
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
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.failed_to_generate_pdf
import zalnenex.app.generated.resources.generating_pdf
import zalnenex.app.generated.resources.no_data_available
import zalnenex.app.generated.resources.unable_to_generate_image_for_this_report

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPageImageState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus

/**
 * Only the error view's button calls the retry callback; the other branches never use it.
 */
private class AnalysisPdfContent(
    private val onTryAgainRequest: () -> Unit
) {

    /**
     * Declaring invoke as an operator extension on AnimatedContentScope lets callers write
     * instance(state) inside an AnimatedContent lambda; the body does not use the scope receiver.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(pdf: EcgReportPageImageState?) {
        // The safe call sends a null page to the null branch, and binding the status lets smart
        // casts expose data and message in the branches below.
        when (val status = pdf?.status) {

            // Spinner and label are stacked with 8dp between them, and the group is centered on
            // both axes.
            EcgReportPdfStatus.Generating -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(
                        space = 8.dp,
                        alignment = Alignment.CenterVertically
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp)
                    )
                    Text(
                        text = stringResource(Res.string.generating_pdf),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            is EcgReportPdfStatus.Generated -> {
                // The platform context is read from Coil's composition local, so the request is
                // built during composition and rebuilt on recomposition.
                val context = LocalPlatformContext.current
                // Size.ORIGINAL with exact precision asks Coil to decode at the source's full
                // resolution rather than the view's size, which keeps detail when the user zooms
                // in; Scale.FIT keeps the whole page inside the bounds.
                val request = ImageRequest.Builder(context)
                    .data(status.data)
                    .scale(Scale.FIT)
                    .precision(Precision.EXACT)
                    .size(Size.ORIGINAL)
                    .crossfade(true)
                    .build()
                // currentOrThrow throws if no image loader was provided higher in the composition.
                CoilZoomAsyncImage(
                    model = request,
                    contentDescription = null,
                    imageLoader = LocalImageLoader.currentOrThrow,
                    modifier = Modifier.fillMaxSize(),
                    filterQuality = FilterQuality.High,
                )
            }

            is EcgReportPdfStatus.Error -> {
                // Error view uses the same centered 8dp column layout as the generating view.
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(
                        space = 8.dp,
                        alignment = Alignment.CenterVertically
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {

                    Icon(
                        modifier = Modifier.size(42.dp),
                        imageVector = Icons.Default.AssignmentLate,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.error,
                    )

                    Text(
                        text = stringResource(Res.string.unable_to_generate_image_for_this_report),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.error,
                    )

                    // The cause line mixes two span styles in one Text: a titleSmall label
                    // followed by a bodyMedium detail.
                    Text(
                        text = buildAnnotatedString {
                            withStyle(
                                MaterialTheme.typography.titleSmall
                                    .toSpanStyle()
                            ) {
                                // The label gets ": " appended, so a label such as "Cause" shows
                                // as "Cause: " before the detail.
                                append(
                                    text = stringResource(Res.string.cause_text) + ": "
                                )
                            }
                            withStyle(
                                MaterialTheme.typography.bodyMedium
                                    .toSpanStyle()
                            ) {
                                // The detail text is chosen by error subtype, using the smart-cast
                                // status.
                                when (status) {
                                    is EcgReportPdfStatus.Error.Generic -> {
                                        // Generic adds its own message after the localized text,
                                        // so a message "timeout" gives "<failed text>. timeout".
                                        append(
                                            text = stringResource(Res.string.failed_to_generate_pdf)
                                                    + ". ${status.message}"
                                        )
                                    }

                                    EcgReportPdfStatus.Error.NetworkError -> {
                                        append(
                                            text = stringResource(Res.string.check_your_internet_connection))
                                    }

                                    EcgReportPdfStatus.Error.CreateModelFailed -> {
                                        append(
                                            text = stringResource(Res.string.no_data_available)
                                        )
                                    }
                                }
                            }
                        }
                    )

                    // Pressing the button only calls the callback; any new status must come from
                    // the caller through a later state.
                    Button(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally),
                        onClick = onTryAgainRequest,
                    ) {
                        Text(text = "Try again")
                    }

                }
            }

            // Reached when the page itself or its status is null; nothing is drawn.
            null -> {}
        }
    }
}
