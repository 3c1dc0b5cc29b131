package vet.inpulse.miroza.core.util

private const val PPG_CONVERSION_CONSTANT = 0.5722048626922907

/**
 * Convert [g1] value from register value into physical value
 *
 * @param controlValue register level value
 * @return physical value
 */
private fun getRealG1(controlValue: Int): Double {
    return when (controlValue) {
        1 -> 10e3
        2 -> 25e3
        3 -> 50e3
        4 -> 100e3
        5 -> 250e3
        6 -> 500e3
        7 -> 1000e3
        else -> Double.NaN
    }
}

/**
 * Convert [g2] value from register value into physical value
 *
 * @param controlValue register level value
 * @return physical value
 */
private fun getRealG2(controlValue: Int): Double {
    return when (controlValue) {
        0 -> 1.0
        1 -> 1.5
        2 -> 2.0
        3 -> 3.0
        4 -> 4.0
        else -> Double.NaN
    }
}

/**
 * Convert the PPG raw header values to physical current values
 *
 * @param rawDigitalValue raw digital PPG value from the sensor
 * @param rawAmbientDigitalValue raw ambient digital value in PPG sensor
 * @param g1 [g1] value from the sensor register
 * @param g2 [g2] value from the sensor register
 * @return current value
 */
fun convertPpgRawVoltageToCurrent(
    rawDigitalValue: Int,
    rawAmbientDigitalValue: Int,
    g1: Int,
    g2: Int
): Float {
    val realG1 = getRealG1(g1)
    val realG2 = getRealG2(g2)

    // An unknown register code gives NaN rather than a wrong current.
    if (realG1.isNaN() || realG2.isNaN()) return Float.NaN

    val deltaV = rawDigitalValue.toDouble() - rawAmbientDigitalValue
    // Example: delta 1000 with g1 code 1 and g2 code 0 gives 1000 * 0.5722 / 20000, about 0.0286.
    return (deltaV * PPG_CONVERSION_CONSTANT / (2 * realG1 * realG2)).toFloat()
}
