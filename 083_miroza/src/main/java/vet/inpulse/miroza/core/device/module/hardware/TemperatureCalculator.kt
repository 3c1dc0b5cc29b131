/*
 * Turns a 16-bit thermistor reading into degrees Celsius with the Steinhart–Hart equation. The
 * reading is first scaled to ohms by one of two precomputed coefficients, for vRef 1.0 or 2.0.
 * updateTemperatureCoefficient chooses between them, and the choice persists across calls. Until
 * it is called, the vRef 1.0 coefficient is used.
 */
package vet.inpulse.miroza.core.device.module.hardware

import kotlin.math.ln
import kotlin.math.pow

class TemperatureCalculator {
    private val rRef = 10000.0
    private val gain = 1.0
    private val digitalScale = 2.0.pow(16.0)

    private val YSIcoef_A = 0.0014733
    private val YSIcoef_B = 0.00023720
    private val YSIcoef_C = 0.00000010740
    private val thermistorVoltageThreshold = 12000

    private val tempCoefficient1 = calculateTemperatureCoefficient(1.0f)
    private val tempCoefficient2 = calculateTemperatureCoefficient(2.0f)

    private var temperatureCoefficient = tempCoefficient1

    private fun calculateTemperatureCoefficient(vRef: Float): Double {
        val fsr = vRef / gain
        // For vRef 1.0 this gives 2/65536 × 10000 ≈ 0.305 Ω per count.
        val scale = 2 * fsr / digitalScale
        return scale * rRef
    }

    fun updateTemperatureCoefficient(
        v1: Short,
        v2: Short,
    ) {
        // The vRef 2.0 coefficient is used only when both readings are below 12000. If either is
        // at or above it, vRef 1.0 applies.
        val shouldUseVref2 = v1 < thermistorVoltageThreshold && v2 < thermistorVoltageThreshold
        temperatureCoefficient =
            if (shouldUseVref2) {
                tempCoefficient2
            } else {
                tempCoefficient1
            }
    }

    fun calculateSteinhartEquation(thermistorVoltage: Short): Float {
        // A reading of 32768 with the vRef 1.0 coefficient gives 10000 Ω, about 267.2 K, or −5.9
        // °C. A zero or negative reading makes the logarithm non-finite.
        val thermistorValue = temperatureCoefficient * thermistorVoltage
        val logR = ln(thermistorValue)
        val tempKelvin =
            (YSIcoef_A + YSIcoef_B * logR + YSIcoef_C * logR.pow(3.0)).pow(-1.0)
        return (tempKelvin - 273.15).toFloat()
    }
}
