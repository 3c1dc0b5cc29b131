package vet.inpulse.krafiks

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import kotlin.math.abs

public fun KrafiksChart.drawLabel(textMeasurer: TextMeasurer, canvas: DrawScope, offsetX: Float, offsetY: Float) {
    // A missing or blank label draws nothing and skips text measurement.
    val label = label ?: return
    if (label.label.isBlank()) return
    val textLayoutResult = textMeasurer.measure(label.label)
    // The label's top-left sits at the top of the chart, posY minus the half-height, shifted by
    // the given offsets.
    val yPosition = posY - abs(sizeY)
    canvas.drawText(
        color = label.color.toColor(),
        textLayoutResult = textLayoutResult,
        topLeft = Offset(
            posX + offsetX,
            yPosition + offsetY
        )
    )
}
