/*
 * Shows one blood-pressure reading as a card holding a titled row of systolic, diastolic and mean
 * values in the form "S / D (M)". Each value is drawn by NibpValue next to a small marker icon.
 * The marker is one of the chart's history shapes, turned into a Painter by ShapePainter and
 * tinted with the NIBP acquisition colour, so the card's markers match the chart's. A missing
 * result or a missing mean shows as "-", and the spread is shown only when the result has a
 * variance.
 */
package vet.inpulse.app.shared.nibp.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.results
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.nibp.charts.nibpHistoryDiastolicShape
import vet.inpulse.app.shared.nibp.charts.nibpHistoryMeanShape
import vet.inpulse.app.shared.nibp.charts.nibpHistorySystolicShape
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.core.models.record_data.BloodPressureResult

/**
 * Builds a new painter on every call, so each recomposition of the row creates three fresh
 * painters.
 */
fun shapePainter(shape: Shape): Painter = ShapePainter(shape)

/**
 * Paints the shape's outline filled, at whatever size it is drawn; Icon's tint colours it.
 */
private class ShapePainter(private val shape: Shape) : Painter() {
    // An unspecified intrinsic size means the painter takes its size from layout, so the Icon's
    // 12.dp size modifier decides how big the shape is.
    override val intrinsicSize: Size = Size.Unspecified

    override fun DrawScope.onDraw() {
        // The outline is built from the current draw size, so the same Shape scales to whatever
        // box it is painted into.
        drawOutline(shape.createOutline(size, layoutDirection, this), Color.Black)
    }
}

@Composable
fun NibpResultsRowView(
    modifier: Modifier = Modifier,
    systolic: BloodPressureResult?,
    mean: BloodPressureResult?,
    diastolic: BloodPressureResult?,
) {
    ElevatedCard(
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Title
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // replaceFirst strips only the first colon from the localized string, for example
                // "Results:" becomes "Results"; a string with no colon is shown unchanged.
                val results = stringResource(Res.string.results)
                Text(
                    text = results.replaceFirst(":", ""),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "[mmHg]",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Values are laid out as systolic / diastolic (mean), which is not the order of the
            // parameters, each with its own chart shape as a marker.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NibpValue(systolic, shapePainter(nibpHistorySystolicShape))
                Text(
                    "/",
                    style = MaterialTheme.typography.titleMedium,
                )
                NibpValue(diastolic, shapePainter(nibpHistoryDiastolicShape))
                Text(
                    "(",
                    style = MaterialTheme.typography.titleMedium,
                )
                NibpValue(mean, shapePainter(nibpHistoryMeanShape))
                Text(
                    ")",
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

@Composable
private fun NibpValue(
    result: BloodPressureResult?,
    painter: Painter,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = acquisitionColorsStyle.current.nibp,
        )
        // Bottom alignment lines up the smaller spread label with the bottom of the larger value
        // text.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The shown value is the result's mean field, rounded to the nearest integer, so 119.6
            // shows as "120"; a null result or a null mean shows "-".
            Text(
                text = result?.mean?.roundToInt()?.toString() ?: "-",
                style = MaterialTheme.typography.titleMedium,
            )
            // The spread label appears only when variance is non-null, for example 3.4 gives "±
            // 3".
            result?.variance?.let {
                Text(
                    text = "± ${it.roundToInt()}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
