package vet.inpulse.miroza.core.protocol.message

/**
 * Raw temperature readings of the temperature module, one value per side (side 1 and side 2).
 */
data class TempModuleSample(
    val rawTemp1: Short,
    val rawTemp2: Short,
)
