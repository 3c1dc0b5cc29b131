/*
 * Builds the online filter chains for ECG, PPG and NIBP signals at sample rate fs. The ECG, PPG
 * and NIBP chains each include notches at the mains frequency and at its second harmonic.
 */
package vet.inpulse.core.acquisition

import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.sigproc.filters.BaselineFilter
import vet.inpulse.sigproc.filters.CombinedFilter
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter

/**
 * Stages run in the order they are added: baseline removal, notches at enf.value and twice it,
 * then a nested chain of Butterworth low-pass sections at 40, 45 and 45 Hz. With enf.value 50 the
 * notches sit at 50 and 100 Hz, so fs must exceed 200 for the harmonic to fall below Nyquist.
 */
fun configureOnlineEcgFilter(fs: Int, enf: UtilityFrequency): CombinedFilter {
    val filter = CombinedFilter(fs)

    filter += BaselineFilter(fs, 0.7f)
    filter += SimpleFilter(fs, IIR.notch(enf.value, fs, 10))
    filter += SimpleFilter(fs, IIR.notch((2 * enf.value), fs, 10))
    filter += CombinedFilter(fs).apply {
        this += SimpleFilter(fs, IIR.butter(2, 40f, 0f, fs, IIR_TYPE.LOW_PASS))
        this += SimpleFilter(fs, IIR.butter(2, 45f, 0f, fs, IIR_TYPE.LOW_PASS))
        this += SimpleFilter(fs, IIR.butter(2, 45f, 0f, fs, IIR_TYPE.LOW_PASS))
    }

    return filter
}

fun configureOnlinePpgFilter(fs: Int, enf: UtilityFrequency): CombinedFilter {
    val combinedFilter = CombinedFilter(fs)

    combinedFilter += SimpleFilter(fs, IIR.notch(enf.value, fs, 10))
    combinedFilter += SimpleFilter(fs, IIR.notch((2 * enf.value), fs, 10))
    // A single 10 Hz low-pass follows the notches; unlike the ECG chain, there is no baseline
    // stage here.
    combinedFilter += SimpleFilter(fs, IIR.butter(2, 10f, 0f, fs, IIR_TYPE.LOW_PASS))

    return combinedFilter
}

fun configureOnlineBaselinePpgFilter(fs: Int): BaselineFilter {
    return BaselineFilter(fs, 0.5f)
}

fun configureOnlineNibpFilter(fs: Int, enf: UtilityFrequency): CombinedFilter {
    val combinedFilter = CombinedFilter(fs)

    combinedFilter += SimpleFilter(fs, IIR.notch(enf.value, fs, 10))
    combinedFilter += SimpleFilter(fs, IIR.notch((2 * enf.value), fs, 10))
    // A high-pass at 1.5 Hz followed by a low-pass at 10 Hz together pass roughly the 1.5 to 10 Hz
    // band.
    combinedFilter += SimpleFilter(fs, IIR.butter(2, 1.5f, 0f, fs, IIR_TYPE.HIGH_PASS))
    combinedFilter += SimpleFilter(fs, IIR.butter(2, 10f, 0f, fs, IIR_TYPE.LOW_PASS))

    return combinedFilter
}
