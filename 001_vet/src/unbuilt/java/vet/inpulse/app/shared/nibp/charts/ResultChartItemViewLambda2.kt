/*
 * Renders a grid of ten sample blood-pressure results, each passed to ResultChartItemView, with
 * fixed readings and generated oscillometry pulses. The column width depends on the window width
 * class, so localWindowSizeClass must be provided above this composable, or currentOrThrow fails.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.uuid.Uuid
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.shared.utils.createNibpOscillometryChartData
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.core.models.record_data.PulsePerMinute

/**
 * Every entry shares 120/100/80 pressures and a pulse of 60; only the id, the timestamp and the
 * pulse trace differ. Index 0 is stamped now and index 9 is stamped eighteen minutes earlier.
 */
internal val ResultChartItemViewLambda2: @Composable () -> Unit = {

    val sys = BloodPressure.Systolic(120)
    val map = BloodPressure.Mean(100)
    val dia = BloodPressure.Diastolic(80)
    val timestamp = Clock.System.now()
    val oscillometryData =
        List(10) { oscilId ->
            createNibpOscillometryChartData()
        }

    // One sample measurement every two minutes going back from now
    val exampleData = oscillometryData.mapIndexed { index, oscillometry ->
        val ts = timestamp.minus((2 * index).toDuration(DurationUnit.MINUTES))
        // The timestamp is stored as epoch milliseconds, and both the fourth BloodPressures value
        // and errorFlag are left null.
        NibpMeasurementChartData.Loaded(
            id = Uuid.random(),
            data = NibpMeasurementSummary(
                timestamp = ts.toEpochMilliseconds(),
                bloodPressures = BloodPressures(sys, map, dia, null),
                pulseRate = PulsePerMinute(60),
                errorFlag = null
            ),
            false,
            pulses = oscillometry
        )
    }
    val windowSizeClass = localWindowSizeClass.currentOrThrow
    val sizeCol =
        if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact) 290.dp else 400.dp
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Adaptive(sizeCol),
        modifier = Modifier.fillMaxSize(),
        verticalItemSpacing = 8.dp,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Adaptive fits as many columns of at least sizeCol as the width allows. For example, a
        // 900dp window with a 400dp minimum and 8dp spacing gives two columns, since 908 / 408
        // rounds down to 2.
        items(exampleData) { item ->
            ResultChartItemView(item)
        }
    }
}
