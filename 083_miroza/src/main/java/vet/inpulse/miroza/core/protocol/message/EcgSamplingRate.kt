/*
 * Maps ECG sampling rates to their protocol byte and nominal frequency. It parses bytes strictly
 * and snaps a measured frequency onto one of the listed rates.
 */
package vet.inpulse.miroza.core.protocol.message

enum class EcgSamplingRate(val protocolByte: Byte, val nominal: Float) {
    Hz500(0x00, 500f),
    Hz1000(0x01.toByte(), 1000f),
    Hz2000(0x02, 2000f),
    Hz4000(0x03, 4000f),
    Hz8000(0x04, 8000f),
    Hz16000(0x05, 16_000f),
    Hz533(0x70, 533f);

    companion object {
        /**
         * A byte that matches no entry throws instead of defaulting.
         */
        fun fromByte(value: Byte): EcgSamplingRate = entries.firstOrNull { it.protocolByte == value }
            ?: throw IllegalArgumentException("Invalid EcgSamplingRate value: $value")

        /**
         * Cut-offs lie between neighbouring rates, so 520 Hz returns Hz533 and 516 Hz returns
         * Hz500.
         */
        fun findNominalFromClosestSamplingFrequency(fs: Float): EcgSamplingRate = when {
            fs < 517f -> Hz500
            fs < 750f -> Hz533
            fs < 1500f -> Hz1000
            fs < 3000f -> Hz2000
            fs < 6000f -> Hz4000
            fs < 12000f -> Hz8000
            else -> Hz16000
        }

        val incardioV3SamplingRates = arrayOf(Hz500, Hz1000, Hz2000, Hz4000, Hz8000, Hz16000)
    }
}
