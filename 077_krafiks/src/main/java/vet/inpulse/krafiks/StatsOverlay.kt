/*
 * Paints renderer statistics as gray text in the canvas's bottom-left corner. Each metric with a
 * positive value adds one line; the text is then measured, the canvas translated to place it, and
 * the translation reversed after painting.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.rememberTextMeasurer
import kotlin.math.roundToInt

private fun nanosToMs(nanos: Long): String {
    // Hundredths of a millisecond: 16,666,667 ns rounds to 1667, printed as 16.67; 50,000 ns
    // prints as 0.05.
    val ms = nanos / 10000.0
    val roundMs = ms.roundToInt()
    return "${roundMs / 100}." + "${roundMs % 100}".padStart(2, '0')
}

@Composable
fun StatsOverlay(
    modifier: Modifier,
    stats: RendererStats,
    offset: Float = 10f,
) {
    val measurer = rememberTextMeasurer()
    Canvas(modifier) {
        // Draws nothing until at least one frame timing is known, whatever the other stats hold.
        if (stats.betweenFramesNanos <= 0 && stats.frameTimeNanos <= 0) {
            return@Canvas
        }
        val builder = StringBuilder()

        if (stats.rendererBackend.isNotEmpty()) {
            builder.append(stats.rendererBackend).append("\n")
        }

        if (stats.adapterInfo.isNotEmpty()) {
            builder.append(stats.adapterInfo).append("\n")
        }

        if (stats.betweenFramesNanos > 0) {
            // A 16,666,667 ns gap gives 59.99998, truncated to 59.
            val fps = 1_000_000_000.0 / stats.betweenFramesNanos
            builder.append("FPS: ${fps.toInt()}").append("\n")
        }

        if (stats.frameTimeNanos > 0) {
            val fps = 1_000_000_000.0 / stats.frameTimeNanos
            builder.append("FPS max: ${fps.toInt()}").append("\n")
            builder.append("Frame time: ${nanosToMs(stats.frameTimeNanos)} ms")
                .append("\n")

        }

        if (stats.recordTimeNanos > 0) {
            builder.append("Record: ${nanosToMs(stats.recordTimeNanos)} ms")
                .append("\n")
        }

        if (stats.presentTimeNanos > 0) {
            builder.append("Present: ${nanosToMs(stats.presentTimeNanos)} ms")
                .append("\n")
        }

        if (stats.dataUploaded > 0) {
            // Integer division, so values under 1024 show as 0 kB.
            builder.append("Data uploaded: ${stats.dataUploaded / 1024} kB")
                .append("\n")
        }

        val text = builder.toString()
        val textLayout = measurer.measure(text)
        val xTranslate = offset
        // Places the text's bottom edge 10 px above the canvas bottom.
        val yTranslate = size.height - textLayout.size.height - 10f
        drawContext.transform.translate(xTranslate, yTranslate)
        try {
            textLayout.multiParagraph.paint(
                drawContext.canvas,
                color = Color.Gray,
            )
        } finally {
            // Undone even if painting throws, so later drawing isn't shifted.
            drawContext.transform.translate(-xTranslate, -yTranslate)
        }
    }
}
