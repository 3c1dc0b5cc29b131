/*
 * Keeps mutable red and infrared gain and LED settings, ambdac and a sample status, serializable
 * with kotlinx; valid() checks each setting against fixed ranges.
 */
package vet.inpulse.miroza.core.device.data

import kotlinx.serialization.Serializable

@Serializable
data class PpgState(
    var gainRed1: Int,
    var gainRed2: Int,
    var ledRed: Int,
    var gainIR1: Int,
    var gainIR2: Int,
    var ledIR: Int,
    var ambdac: Int,
    var status: PpgSampleStatus = PpgSampleStatus.NONE,
) {
    fun valid(): Boolean {
        // Status is not checked; any value outside its inclusive range makes the result false,
        // e.g. ledRed 256 exceeds 0..0xFF.
        return gainRed1 in VALID_G1_RANGE &&
                gainRed2 in VALID_G2_RANGE &&
                gainIR1 in VALID_G1_RANGE &&
                gainIR2 in VALID_G2_RANGE &&
                ambdac in VALID_AMBDAC_RANGE &&
                ledRed in VALID_LED_RANGE &&
                ledIR in VALID_LED_RANGE
    }


    companion object {
        const val DEFAULT_G1 = 1
        const val DEFAULT_G2 = 0
        /**
         * The G1 range starts at DEFAULT_G1, so gain 1 passes and 0 fails.
         */
        val VALID_G1_RANGE = DEFAULT_G1..7
        val VALID_G2_RANGE = 0..4
        val VALID_AMBDAC_RANGE = 0..10
        val VALID_LED_RANGE = 0..0xFF


        @JvmStatic
        fun create(): PpgState {
            return PpgState(
                gainRed1 = 0x00,
                gainRed2 = 0x00,
                ledRed = 0x00,
                gainIR1 = 0x00,
                gainIR2 = 0x00,
                ledIR = 0x00,
                ambdac = 0x00,
                status = PpgSampleStatus.NONE,
            )
        }
    }
}
