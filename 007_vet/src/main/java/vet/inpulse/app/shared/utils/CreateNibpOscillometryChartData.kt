/*
 * Builds fixed synthetic oscillometry chart data from 1300 samples: an envelope, an oscillation
 * shaped by it and a falling deflation line, with pressure indexes at fixed sample fractions.
 */
package vet.inpulse.app.shared.utils

import kotlin.math.PI
import kotlin.math.sin
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import vet.inpulse.app.shared.nibp.charts.OscillometryChartData
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndexes

fun createNibpOscillometryChartData(): OscillometryChartData {
	val componentCount = 1300

	val envelope = (0 until componentCount).map {
		sin(PI * it.toFloat() / componentCount).toFloat()
	}

	// Gives ten sine cycles over the samples, scaled to twice the envelope, so peaks reach about 2
	// near sample 650.
	val oscilation =
		(0 until componentCount).map {
			(sin(20 * PI * it.toFloat() / componentCount) * envelope[it] * 2).toFloat()
		}

	// Falls from 250 at sample 0 to about 50.15 at sample 1299.
	val deflation = (0 until componentCount).map {
		250f - it * 200f / componentCount
	}

	return OscillometryChartData(
		oscilation,
		envelope,
		deflation,
		600f,
		BloodPressureIndexes(
			BloodPressureIndex.Systolic((componentCount * 0.3).toInt()),
			BloodPressureIndex.Mean((componentCount * 0.5).toInt()),
			BloodPressureIndex.Diastolic((componentCount * 0.7).toInt()),
		),
		30.toDuration(DurationUnit.SECONDS),
		25.toDuration(DurationUnit.SECONDS),
		-8f,
	)
}
