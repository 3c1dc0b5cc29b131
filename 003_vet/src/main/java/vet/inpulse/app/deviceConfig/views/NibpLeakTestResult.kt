package vet.inpulse.app.deviceConfig.views

/**
 * NIBP leak test result data
 */
data class NibpLeakTestResult(
    val initialPressure: Float,
    val finalPressure: Float,
    val pressureDelta: Float,
    val testDuration: Int,
    val leakRate: Float,
    val timestamp: Long
)
