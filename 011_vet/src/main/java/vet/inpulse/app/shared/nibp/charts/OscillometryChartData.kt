/*
 * Groups an oscillometry chart's inputs: the oscillometry, envelope and deflation sample lists,
 * their sampling rate, pressure indexes, durations and an optional mean slope.
 */
package vet.inpulse.app.shared.nibp.charts

import kotlin.time.Duration
import vet.inpulse.core.models.record_data.BloodPressureIndexes

/**
 * The internal constructor allows creation only within this module, and meanSlope may be null.
 */
data class OscillometryChartData internal constructor(
    val oscillometry: List<Float>,
    val envelope: List<Float>,
    val deflation: List<Float>,
    val samplingRate: Float,
    val bloodPressureIndexes: BloodPressureIndexes,
    val procedureDuration: Duration,
    val deflationDuration: Duration,
    val meanSlope: Float?,
)
