/*
 * Draws a coloured band over a chart for a pixel range and labels it with a verdict on its
 * duration. The pixel width is turned into milliseconds, `selectionBounds` picks a zone for that
 * duration, and `colors` maps the zone to the band's fill. The band and the label appear only once
 * `selectionEnd` is set. The label is centred above the band's midpoint.
 */
package vet.inpulse.app.analysis.ecg.views.shared

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.morphology_selection_ideal
import zalnenex.app.generated.resources.morphology_selection_not_ideal
import zalnenex.app.generated.resources.morphology_selection_too_small
import org.jetbrains.compose.resources.stringResource
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun MorphologySelectionOverlay(
    selectionStart: Float,
    selectionEnd: Float?,
    pixelsPerSample: Float,
    chartSamplingFrequency: Float,
    overlayWidth: Dp,
    selectionBounds: MorphologySelectionBounds,
    colors: MorphologyColors = MorphologyOverlayDefaults.colors(),
) {
    // Read here because the `offset` lambda below runs outside composition and cannot read
    // `LocalDensity` itself.
    val densityScope = LocalDensity.current
    // With no end yet, the end falls back to the start, so the width and the duration are both
    // zero.
    val selectionEndPx = selectionEnd ?: selectionStart
    val selectionWidthPx = selectionEndPx - selectionStart
    // Selection width in milliseconds; zero when the scale is not known yet
    val selectionMs = if (pixelsPerSample > 0f && chartSamplingFrequency > 0f) {
        // `abs` makes a leftward drag give the same duration as a rightward one; e.g. 200 px at 2
        // px per sample is 100 samples, which at 500 Hz is 200 ms.
        abs(selectionWidthPx) / pixelsPerSample * 1000f / chartSamplingFrequency
    } else {
        0f
    }
    val zone = selectionBounds.zoneFor(selectionMs)
    val selectionColor = colors.colorForZone(zone)

    Canvas(
        modifier = Modifier
            .fillMaxHeight()
            .width(overlayWidth),
    ) {
        selectionEnd?.let {
            // Signed width, not absolute, measured from `selectionStart` to the drag end.
            val selectionWidth = it - selectionStart
            // Limits the fill to the canvas area, so a band running past `overlayWidth` is cut at
            // the overlay's edge.
            clipRect(left = 0f, top = 0f, right = size.width, bottom = size.height) {
                drawRect(
                    color = selectionColor,
                    topLeft = Offset(selectionStart, 0f),
                    size = Size(selectionWidth, size.height),
                )
            }
        }
    }
    val selectionLabel = when (zone) {
        MorphologySelectionZone.TOO_SMALL -> stringResource(Res.string.morphology_selection_too_small)
        MorphologySelectionZone.NOT_IDEAL -> stringResource(Res.string.morphology_selection_not_ideal)
        MorphologySelectionZone.IDEAL -> stringResource(Res.string.morphology_selection_ideal)
    }
    // Returns after the label text is resolved, so no label is shown until the selection has an
    // end.
    if (selectionEnd == null) return
    // For example, start 100 px and end 300 px give a centre of 200 px.
    val labelCenterPx = selectionStart + selectionWidthPx / 2
    Box(modifier = Modifier.fillMaxHeight().width(overlayWidth)) {
        Text(
            text = selectionLabel,
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset { IntOffset(labelCenterPx.roundToInt(), with(densityScope) { 8.dp.roundToPx() }) }
                .offset(x = (-40).dp)
                .width(80.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
        )
    }
}
