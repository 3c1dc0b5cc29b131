package test.ui.analysis.ecg.charts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import test.ui.utils.testThemeApplication
import kotlin.time.Duration.Companion.milliseconds

fun main(): Unit = testThemeApplication {
    // One position state is shared by both rulers, so moving either one moves the other.
    var position = remember { mutableStateOf(0.5f) }
    Column {
        ArrhythmiaRulerView(
            erasConfiguration = interval(0.0, threeSeconds).asEras(
                mainDivisions = 4,
                subDivisions = 5,
                duration = 5000.milliseconds
            ),
            currentPosition = position.value,
            onPositionChange = { position.value = it },
            modifier = Modifier.fillMaxWidth()
        )
        // Same configuration as the first ruler except that the limit label is displayed, so the
        // two can be compared side by side.
        ArrhythmiaRulerView(
            erasConfiguration = interval(0.0, threeSeconds).asEras(
                mainDivisions = 4,
                subDivisions = 5,
                duration = 5000.milliseconds,
                displayLimitLabel = true
            ),
            currentPosition = position.value,
            onPositionChange = { position.value = it },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
