/*
 * Holds the marker shapes for the HRV, systolic and diastolic NIBP, and SpO2 series. default()
 * picks Compose's circle and rectangle shapes and koalaplot's triangleShape, and copy() can swap
 * any one of them.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import io.github.koalaplot.core.triangleShape

data class AnestheticReportChartShapes(
    val hrv: Shape,
    val nibpSystolicAndDiastolic: Shape,
    val spo2: Shape,
) {
    companion object {
        @Composable
        fun default() = AnestheticReportChartShapes(
            hrv = CircleShape,
            nibpSystolicAndDiastolic = triangleShape,
            spo2 = RectangleShape,
        )
    }
}
