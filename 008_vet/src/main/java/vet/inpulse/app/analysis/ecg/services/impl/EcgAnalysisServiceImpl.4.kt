package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.StateFlow
import kotlin.math.roundToInt
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.signalprocessing.math_utils.Averages
import org.koin.core.component.KoinComponent
import vet.inpulse.math.asData
import vet.inpulse.math.linearInterpolate

class EcgAnalysisServiceImpl : EcgAnalysisService,
	NotificationProducer<EcgAnalysisHandlerNotification>,
	KoinComponent {

	private val rIndexes: StateFlow<List<List<Int>>>

	fun resample(
		data: FloatArray,
		resampleFactor: Float
	): FloatArray {
		val targetSize = (data.size * resampleFactor).roundToInt()
		return linearInterpolate(
			data.asData().toDoubleArray(),
			targetSize
		).map { it.toFloat() }.toFloatArray()
	}

	fun averageComplexes(
		data: FloatArray,
		rIndexes: List<Int>
	): FloatArray {
		// Fewer than two R indexes returns the input unchanged.
		if (rIndexes.size < 2) return data

		val rIndexesSorted = rIndexes.sorted()

		// get base sizes of partials around R indexes
		val furthestLeftBase = rIndexesSorted.first()
		// Each window spans the first R index before its R and data.size minus the last R after
		// it, so the first window starts at 0, the last ends at data.size, and none overruns. E.g.
		// size 10 with R at 3 and 7 gives length 6.
		val furthestRightBase = data.size - rIndexesSorted.last()

		// cut partials
		val rIndexesPartials = rIndexesSorted.map { rIndex -> data.copyOfRange(
			fromIndex = rIndex - furthestLeftBase,
			toIndex = rIndex + furthestRightBase
		) }.toTypedArray()

		// sample-wise arithmetic mean across all partials
		val buffer = FloatArray(rIndexesPartials.size)
		val mean = FloatArray(furthestLeftBase + furthestRightBase)
		for (j in mean.indices) {
			rIndexesPartials.forEachIndexed { i, partial ->
				buffer[i] = partial[j]
			}
			mean[j] = Averages.getArithmeticMean(buffer)
		}

		return mean
	}

}
