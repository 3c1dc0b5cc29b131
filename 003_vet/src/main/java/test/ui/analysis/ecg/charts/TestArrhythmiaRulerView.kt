package test.ui.analysis.ecg.charts

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import test.ui.utils.testThemeApplication
import vet.inpulse.app.shared.views.ParallelArrhythmiaRulerView

fun main(): Unit = testThemeApplication {
    // One end point is shared by both rulers, so dragging over either one moves the other. At 500 Hz
    // and 0.5 px per sample, every 250 px of ruler is one second.
    val rulerEnd = remember { mutableStateOf(Offset(520f, 0f)) }
    Column {
        ParallelArrhythmiaRulerView(
            start = Offset(20f, 0f),
            end = rulerEnd.value,
            height = 160f,
            pixelsPerSample = 0.5f,
            samplingFrequency = 500f,
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .pointerInput(Unit) { detectDragGestures { _, drag -> rulerEnd.value += Offset(drag.x, 0f) } }
        )
        // Same ruler drawn with a dashed line, so the two styles can be compared side by side.
        ParallelArrhythmiaRulerView(
            start = Offset(20f, 0f),
            end = rulerEnd.value,
            height = 160f,
            pixelsPerSample = 0.5f,
            samplingFrequency = 500f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f)),
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .pointerInput(Unit) { detectDragGestures { _, drag -> rulerEnd.value += Offset(drag.x, 0f) } }
        )
    }
}
