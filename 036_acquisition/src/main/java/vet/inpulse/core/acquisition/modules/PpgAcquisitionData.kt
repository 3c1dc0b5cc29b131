/*
 * Holds one PPG sample: red and IR values plus optional raw readings.
 */
package vet.inpulse.core.acquisition.modules

data class PpgAcquisitionData(
    val red: Float,
    val ir: Float,
    val redRaw: Int?,
    val redLightRaw: Int?,
    val irRaw: Int?,
    val irLightRaw: Int?,
) {
}
