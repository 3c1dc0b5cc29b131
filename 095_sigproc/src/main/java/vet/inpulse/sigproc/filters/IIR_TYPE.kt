/*
 * Selects which Butterworth response IIR.butter builds from the cutoffs.
 */
package vet.inpulse.sigproc.filters

enum class IIR_TYPE {
    HIGH_PASS, LOW_PASS, BAND_PASS, BAND_STOP
}
