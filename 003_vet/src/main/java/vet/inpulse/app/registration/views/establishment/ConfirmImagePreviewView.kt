/*
 * Shows a scrollable confirmation screen for a chosen image. A header row holds cancel, the title
 * and a crop action, followed by the image loaded asynchronously and a confirm button. Every
 * decision stays with the caller: the three callbacks go straight to their buttons, and the image
 * location arrives as a string. One scroll state drives both the Column's vertical scrolling and
 * the scrollbar overlaid on it inside the outer Box.
 */
package vet.inpulse.app.registration.views.establishment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.crop_image
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.views.InpElevatedButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * Stateless apart from remembered scroll position; the caller's modifier is applied only to the
 * scrolling Column, not to the outer Box, so sizing from outside affects the content but not where
 * the scrollbar is anchored.
 */
@Composable
fun ConfirmImagePreviewView(
    title: String,
    nativeImagePath: String?,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the scroll offset survives recomposition; it must exist before the adapter
    // below, which reads the same state so the scrollbar thumb tracks the Column's offset.
    val scrollState = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)
    // Resolved here in composable scope so the plain label string can be passed into the button
    // below.
    val confirmButtonText = stringResource(Res.string.confirm)

    // The Box lets the scrollbar be drawn on top of the Surface and aligned to its end edge
    // instead of taking a slot in the Column's layout.
    Box(
        contentAlignment = Alignment.Center,
    ) {
        Surface {
            Column(
                modifier = modifier
                    .verticalScroll(scrollState)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(
                        onClick = onCancel,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Cancel,
                            contentDescription = "Cancel",
                        )
                    }
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // In the Row this weighted Spacer absorbs the leftover width, pushing the crop
                    // button to the trailing edge after the title.
                    Spacer(Modifier.weight(1f))
                    InpTooltipView(
                        contentDescription = stringResource(Res.string.crop_image)
                    ) {
                        IconButton(
                            onClick = onEdit,
                            content = {
                                Icon(
                                    imageVector = Icons.Default.Crop,
                                    contentDescription = "Edit picture",
                                )
                            }
                        )
                    }
                }
                // Requires an ancestor to provide LocalImageLoader, since currentOrThrow fails
                // when no value is present; the spinner in the loading slot shows while the
                // request is in progress.
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(LocalPlatformContext.current)
                        .data(nativeImagePath)
                        .crossfade(true)
                        .build(),
                    imageLoader = LocalImageLoader.currentOrThrow,
                    modifier = Modifier
                        .padding(16.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .aspectRatio(1f)
                        .wrapContentSize(),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    loading = {
                        CircularProgressIndicator()
                    },
                )
                Spacer(Modifier.weight(1f))
                InpElevatedButton(
                    label = confirmButtonText,
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    onClick = onConfirm,
                )
                // Keeps the confirm button from sitting flush against the bottom when scrolled to
                // the end.
                Spacer(Modifier.height(8.dp))
            }
        }
        // Aligned to the Box's CenterEnd so it overlays the right side of the content; isVertical
        // matches the Column's verticalScroll.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}
