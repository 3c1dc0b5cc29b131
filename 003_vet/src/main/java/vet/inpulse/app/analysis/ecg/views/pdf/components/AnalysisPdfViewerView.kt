/*
 * Shows one page of a generated report and lets the user pick a page orientation. The viewer takes
 * the page state from its caller and chooses one of three views from the page's status: the
 * zoomable image, an error with a retry button, or a progress spinner. It keeps no state of its
 * own, so a retry only passes the tap to onTryAgainRequest, and the caller must supply a new page
 * for anything to change. The orientation picker is also stateless: it highlights the value it is
 * given and reports taps, so the highlight moves only once the caller passes the new orientation
 * back in.
 */
package vet.inpulse.app.analysis.ecg.views.pdf.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.filled.AssignmentLate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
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
import zalnenex.app.generated.resources.error_api_network
import zalnenex.app.generated.resources.failed_to_create_page_model
import zalnenex.app.generated.resources.generating_pdf
import zalnenex.app.generated.resources.try_again
import zalnenex.app.generated.resources.unable_to_generate_image_for_this_report
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPageImageState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.shared.models.PageOrientation

/**
 * Shows one report page: the rendered image with zoom when generated, an error with retry on
 * failure, and a spinner while generating. A null page renders nothing.
 */
@Composable
fun AnalysisPdfViewerView(
    modifier: Modifier = Modifier,
    page: EcgReportPageImageState?,
    onTryAgainRequest: () -> Unit,
) {
    Column(
        modifier = modifier,
    ) {
        // The Box is the Column's only child, and weight(1f) gives it all the height the caller's
        // modifier leaves, so each status view is centered in that area.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // AnimatedContent keys on the whole view state, so any change to it, including moving
            // between pages or statuses, runs the content transition; the lambda must read pdf,
            // not page, so the outgoing content keeps drawing its own state.
            AnimatedContent(page) { pdf ->
                when (val status = pdf?.status) {
                    is EcgReportPdfStatus.Generated -> {
                        // The platform context is read inside the Generated branch because only
                        // the image request builder needs it.
                        val context = LocalPlatformContext.current
                        // The request decodes status.data at its original size with exact
                        // precision, so zooming shows full-resolution detail and not an upscaled
                        // smaller decode. Scale.FIT keeps the whole page within the bounds.
                        // currentOrThrow fails if no ancestor provides LocalImageLoader.
                        CoilZoomAsyncImage(
                            ImageRequest.Builder(context)
                                .data(status.data)
                                .scale(Scale.FIT)
                                .precision(Precision.EXACT)
                                .size(Size.ORIGINAL)
                                .crossfade(true)
                                .build(),
                            imageLoader = LocalImageLoader.currentOrThrow,
                            contentDescription = null,
                            filterQuality = FilterQuality.High,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }

                    is EcgReportPdfStatus.Error -> {
                        // The error view stacks an icon, a title, the cause and a retry button
                        // with 8dp gaps, and the group is centered vertically within the full box.
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(
                                8.dp,
                                Alignment.CenterVertically
                            ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(
                                imageVector = Icons.Default.AssignmentLate,
                                contentDescription = null,
                                modifier = Modifier.size(42.dp),
                                tint = MaterialTheme.colorScheme.error,
                            )
                            Text(
                                text = stringResource(Res.string.unable_to_generate_image_for_this_report),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // The label and the message are built as one annotated string, so they
                            // wrap together as a single paragraph. toSpanStyle keeps only the
                            // character-level parts of each typography style.
                            val messageText =
                                buildAnnotatedString {
                                    withStyle(MaterialTheme.typography.titleSmall.toSpanStyle()) {
                                        append(stringResource(Res.string.cause_text) + ": ")
                                    }
                                    withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
                                        // This when is used as an expression without an else
                                        // branch, so it must cover every Error subtype. Generic
                                        // carries its own message text, while NetworkError and
                                        // CreateModelFailed are singletons that map to localized
                                        // strings. Adding a new Error subtype requires a new
                                        // branch here.
                                        append(
                                            when (status) {
                                                is EcgReportPdfStatus.Error.Generic -> status.message
                                                EcgReportPdfStatus.Error.NetworkError -> stringResource(Res.string.error_api_network)
                                                EcgReportPdfStatus.Error.CreateModelFailed -> stringResource(Res.string.failed_to_create_page_model)
                                            }
                                        )
                                    }
                                }
                            Text(
                                text = messageText,
                            )
                            // The callback is passed through unchanged. The error stays on screen
                            // until the caller replaces the page, for example with a Generating
                            // status.
                            Button(
                                onClick = onTryAgainRequest,
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                            ) { Text(stringResource(Res.string.try_again)) }
                        }
                    }

                    // Generating is a singleton, so it is matched by equality and not by type.
                    EcgReportPdfStatus.Generating -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(
                                8.dp,
                                Alignment.CenterVertically
                            ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(48.dp))
                            Text(
                                text = stringResource(Res.string.generating_pdf),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }

                    // A null page renders nothing, leaving the centered box empty.
                    null -> {}
                }
            }
        }
    }
}

/**
 * Shows two identical note icons as a portrait/landscape toggle. The icon for the current value is
 * tinted primary, and the other uses Color.Unspecified, which lets the Icon draw with the vector's
 * own colors. Tapping the icon that is already selected still calls fileOrientationChanged with
 * the same value.
 */
@Composable
fun FileOrientationPickerView(
    fileOrientation: PageOrientation,
    fileOrientationChanged: (PageOrientation) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip comes before clickable, so the press ripple is clipped to the medium shape and
        // does not draw as a plain rectangle.
        Box(
            modifier = Modifier.clip(MaterialTheme.shapes.medium)
                .clickable { fileOrientationChanged(PageOrientation.PORTRAIT) },
        ) {
            // The portrait choice is the same glyph as the landscape one, rotated -90 degrees.
            // Rotation is a draw-time transform, so the 48dp layout box is unchanged.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Note,
                contentDescription = null,
                modifier = Modifier.rotate(-90f).size(48.dp),
                tint =
                    if (fileOrientation == PageOrientation.PORTRAIT) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        Color.Unspecified
                    },
            )
        }
        // This mirrors the portrait box above but without rotation. It reports LANDSCAPE and takes
        // the highlight when fileOrientation is LANDSCAPE.
        Box(
            modifier = Modifier.clip(MaterialTheme.shapes.medium)
                .clickable { fileOrientationChanged(PageOrientation.LANDSCAPE) },
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Note,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint =
                    if (fileOrientation == PageOrientation.LANDSCAPE) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        Color.Unspecified
                    },
            )
        }
    }
}
