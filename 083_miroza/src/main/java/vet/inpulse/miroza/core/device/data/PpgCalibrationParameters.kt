/*
 * Defines versioned sets of PPG calibration parameters that kotlinx.serialization can encode as
 * one sealed hierarchy, with V1 and V2 told apart by their serial names. Each variant checks
 * itself through valid(). V1 delegates that check only to its initial PpgState. V2 checks both of
 * its PpgState values and every ControlPhaseConfig in its list. ControlPhase maps each phase to
 * and from a single hardware byte.
 */
package vet.inpulse.miroza.core.device.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PpgCalibrationParameters {
    abstract fun valid(): Boolean

    @Serializable
    enum class ControlPhase(val hwByte: Byte) {
        UNKNOWN(0),
        G1(1),
        AMBDAC(2),
        G2(3),
        LEDS(4);

        companion object {
            /**
             * Matches on hwByte, so 3 gives G2. Any byte outside 1..4, including 0 and negative
             * bytes, falls through to UNKNOWN.
             */
            fun fromByte(b: Byte): ControlPhase {
                return when (b) {
                    G1.hwByte -> G1
                    AMBDAC.hwByte -> AMBDAC
                    G2.hwByte -> G2
                    LEDS.hwByte -> LEDS
                    else -> UNKNOWN
                }
            }
        }
    }

    @Serializable
    data class ControlPhaseConfig(
        val controlPhase: ControlPhase,
        val minValue: Int,
        val maxValue: Int,
        val step: Int,
        val redMin: Int,
        val redMax: Int,
        val aRedMin: Int,
        val aRedMax: Int,
        val irMin: Int,
        val irMax: Int,
        val aIrMin: Int,
        val aIrMax: Int,
    ) {
        /**
         * First checks that every numeric field lies in validRange, then that each min/max pair
         * strictly increases, so equal bounds fail. For example, redMin = redMax = 5 returns
         * false. step is only range-checked, so zero or a negative step passes, and controlPhase
         * is not checked at all.
         */
        fun valid(): Boolean {
            if (minValue !in validRange) return false
            if (maxValue !in validRange) return false
            if (step !in validRange) return false
            if (redMin !in validRange) return false
            if (redMax !in validRange) return false
            if (aRedMin !in validRange) return false
            if (aRedMax !in validRange) return false
            if (irMin !in validRange) return false
            if (irMax !in validRange) return false
            if (aIrMin !in validRange) return false
            if (aIrMax !in validRange) return false
            if (minValue >= maxValue) return false
            if (redMin >= redMax) return false
            if (aRedMin >= aRedMax) return false
            if (irMin >= irMax) return false
            if (aIrMin >= aIrMax) return false
            return true
        }

        companion object {
            /**
             * This is 2^21 - 1, so the symmetric range below also rejects -2097152.
             */
            private const val MAX_22_BITS_INT_ABS = 2097151

            // Every value has to fit in a signed 22-bit integer
            private val validRange = -MAX_22_BITS_INT_ABS..MAX_22_BITS_INT_ABS
        }
    }

    @Serializable
    @SerialName("V1")
    data class V1(
        val initialCalibrationState: PpgState,
        val saturationPositive: Int,
        val saturationNegative: Int,
        val operationRangePositive: Int,
        val operationRangeNegative: Int,
        val leadoffThresholdPositive: Int,
        val leadoffThresholdNegative: Int,
        val controlWindow: Int,
        val controlWindowActive: Int,
        val maxBright: Int,
        val minBright: Int,
        val stepBright: Int,
        val minGain1Red: Int,
        val maxGain1Red: Int,
        val minGain2Red: Int,
        val maxGain2Red: Int,
        val minGain1Infrared: Int,
        val maxGain1Infrared: Int,
        val minGain2Infrared: Int,
        val maxGain2Infrared: Int,
        val minAmbdac: Int,
        val maxAmbdac: Int,
    ) : PpgCalibrationParameters() {
        /**
         * None of the Int fields are checked here.
         */
        override fun valid(): Boolean {
            return initialCalibrationState.valid()
        }
    }

    @Serializable
    @SerialName("V2")
    data class V2(
        val leadOffEvaluationState: PpgState,
        val initialCalibrationState: PpgState,
        val controlWindow: Int,
        val controlPhaseConfigOrder: List<ControlPhaseConfig>,
    ) : PpgCalibrationParameters() {
        override fun valid(): Boolean {
            if (!leadOffEvaluationState.valid()) return false
            if (!initialCalibrationState.valid()) return false
            // all() is true for an empty list, so an empty controlPhaseConfigOrder passes.
            if (!controlPhaseConfigOrder.all { it.valid() }) return false
            return true
        }
    }
}
