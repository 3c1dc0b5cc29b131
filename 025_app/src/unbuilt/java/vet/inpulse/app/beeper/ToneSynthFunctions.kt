/*
 * Supplies a lazily built shared table, a block size and phase wrapping that keeps phase in [-1,
 * 1).
 */
package vet.inpulse.app.beeper

internal val sharedMultiTable: MultiTable by lazy {
    MultiTable()
}

private const val DB90 = (1.0 / (1 shl 15)).toDouble()

private const val DB96 = 1.5848931924611107e-05

internal const val BLOCK_SIZE = 8

internal fun incrementWrapPhase(currentPhase: Double, phaseIncrement: Double): Double {
    val newPhase = currentPhase + phaseIncrement
    return when {
        // For example, 0.99 + 0.02 = 1.01 wraps to -0.99.
        newPhase >= 1.0 -> newPhase - 2.0
        newPhase < -1.0 -> newPhase + 2.0
        else -> newPhase
    }
}
