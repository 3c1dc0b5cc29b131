/*
 * Models one NIBP calculation as one of three states: a finished result, a failure holding the
 * thrown error, or a calculation still running. Every state carries its measurement time. The
 * finished state stores the raw, deflation, oscillometry and envelope signals with chosen indexes,
 * and derives its pressures, slope and durations from them on each access.
 */
package vet.inpulse.core.models.record_data

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.shared.models.NibpProcedureRequest
import vet.inpulse.shared.utils.UuidAsStringSerializer

sealed interface NibpCalculatorOutput {
    val measurementTime: Long

    @OptIn(ExperimentalUuidApi::class)
    @Serializable
    data class Success(
        @Serializable(UuidAsStringSerializer::class)
        val id: Uuid?,
        override val measurementTime: Long,
        val rawBloodPressure: List<Float>,
        val startDeflationIndex: Int,
        val deflation: List<Float>,
        val oscillometry: List<Float>,
        val envelope: List<Float>,
        val calculatedBloodPressureIndexes: BloodPressureIndexes,
        val bloodPressureIndexes: BloodPressureIndexes,
        val leftTrimIndex: Int,
        val rightTrimIndex: Int,
        val pulsePerMinute: PulsePerMinute?,
        val cuffSize: NibpCuffSize?,
        val request: NibpProcedureRequest?,
        val algorithmVersion: String?,
        val scores: NibpMeasurementScores? = null,
    ) : NibpCalculatorOutput {
        /**
         * Clamps the index into the deflation list, so index -3 reads deflation[0]; the sample is
         * truncated toward zero to an Int.
         */
        private fun findValueOnDeflation(index: Int): Int =
            deflation[index.coerceIn(0, deflation.lastIndex)].toInt()

        /**
         * Uses bloodPressureIndexes, not calculatedBloodPressureIndexes, and is recomputed on each
         * access.
         */
        val systolicPressure get() = BloodPressure.Systolic(findValueOnDeflation(bloodPressureIndexes.systolic.value))
        val meanPressure get() = BloodPressure.Mean(findValueOnDeflation(bloodPressureIndexes.mean.value))
        val diastolicPressure get() = BloodPressure.Diastolic(findValueOnDeflation(bloodPressureIndexes.diastolic.value))

        val bloodPressureValues get() = BloodPressures(systolicPressure, meanPressure, diastolicPressure)

        val meanSlope get() = NibpCalculator.calculateMeanSlope(deflation, 600f)

        /**
         * Counts every raw sample, so it covers the whole procedure; deflationDuration counts only
         * the deflation samples.
         */
        val procedureDuration get() = NibpCalculator.calculateDuration(rawBloodPressure.size, 600.0)
        val deflationDuration get() = NibpCalculator.calculateDuration(deflation.size, 600.0)
    }

    data class Failed(
        override val measurementTime: Long,
        val error: Throwable
    ) : NibpCalculatorOutput

    data class Calculating(
        override val measurementTime: Long
    ) : NibpCalculatorOutput
}
