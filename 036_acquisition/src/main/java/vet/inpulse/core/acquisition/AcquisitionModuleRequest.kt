/*
 * Describes which acquisition channels are wanted, with one flag each for ecg, ppg, temperature,
 * nibp and capno, plus factory presets for common sets.
 */
package vet.inpulse.core.acquisition

data class AcquisitionModuleRequest(
    val ecg: Boolean,
    val ppg: Boolean,
    val temperature: Boolean,
    val nibp: Boolean,
    val capno: Boolean,
) {
    companion object {
        /**
         * Sets every flag to false, and as a data class it equals any other request whose five
         * flags are all false.
         */
        fun unknown() = AcquisitionModuleRequest(
            ecg = false,
            ppg = false,
            temperature = false,
            nibp = false,
            capno = false,
        )

        fun onlyEcg() = AcquisitionModuleRequest(
            ecg = true,
            ppg = false,
            temperature = false,
            nibp = false,
            capno = false,
        )

        fun onlyNibp() = AcquisitionModuleRequest(
            ecg = false,
            ppg = false,
            temperature = false,
            nibp = true,
            capno = false,
        )

        fun all() = AcquisitionModuleRequest(
            ecg = true,
            ppg = true,
            temperature = true,
            nibp = true,
            capno = true,
        )
    }
}
