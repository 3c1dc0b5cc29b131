/*
 * Bundles one measurement's sampled series, its sampling rate, computed pressure indexes,
 * durations and mean slope for charting.
 */
package vet.inpulse.app.shared.nibp.charts

import kotlin.time.Duration
import vet.inpulse.core.models.record_data.BloodPressureIndexes

data class OscillometryChartData(

    val oscillometry: List<Float>,

    val envelope: List<Float>,

    val deflation: List<Float>,

    val samplingRate: Float,

    val bloodPressureIndexes: BloodPressureIndexes,

    val procedureDuration: Duration,

    val deflationDuration: Duration,

    val meanSlope: Float
)
