/*
 * Builds a new filter chain on each call for online ECG, PPG and NIBP signals sampled at fs, with
 * stages added in order to a CombinedFilter. The ECG, PPG and NIBP chains all notch the utility
 * frequency and twice it, so an enf.value of 50 gives notches at 50 and 100.
 */
package vet.inpulse.core.acquisition

import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.sigproc.filters.BaselineFilter
import vet.inpulse.sigproc.filters.CombinedFilter
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter

fun configureOnlineEcgFilter(fs: Int, enf: UtilityFrequency): CombinedFilter {
    return CombinedFilter(fs).apply {
        // Baseline removal, then notches at the mains frequency and its second harmonic.
        add(BaselineFilter(fs, 0.7f))
        add(SimpleFilter(fs, IIR.notch(enf.value, fs, 10)))
        add(SimpleFilter(fs, IIR.notch(enf.value * 2, fs, 10)))
        
        // The three second-order low-pass stages (40, 45 and 45) are grouped into their own
        // CombinedFilter, which joins the outer chain as its last single stage.
        val muscularFilter = CombinedFilter(fs)
        muscularFilter.add(SimpleFilter(fs, IIR.butter(2, 40F, 0F, fs, IIR_TYPE.LOW_PASS)))
        muscularFilter.add(SimpleFilter(fs, IIR.butter(2, 45F, 0F, fs, IIR_TYPE.LOW_PASS)))
        muscularFilter.add(SimpleFilter(fs, IIR.butter(2, 45F, 0F, fs, IIR_TYPE.LOW_PASS)))
        add(muscularFilter)
    }
}

fun configureOnlinePpgFilter(fs: Int, enf: UtilityFrequency): CombinedFilter {
    return CombinedFilter(fs).apply {
        add(SimpleFilter(fs, IIR.notch(enf.value, fs, 10)))
        add(SimpleFilter(fs, IIR.notch(enf.value * 2, fs, 10)))
        add(SimpleFilter(fs, IIR.butter(2, 10F, 0F, fs, IIR_TYPE.LOW_PASS)))
    }
}

/**
 * Returns only a baseline filter, with 0.5 in place of the ECG chain's 0.7, because
 * configureOnlinePpgFilter has no baseline stage of its own.
 */
fun configureOnlineBaselinePpgFilter(fs: Int): BaselineFilter {
    return BaselineFilter(fs, 0.5f)
}

/**
 * Filter for NIBP: mains notches, 1.5 Hz high-pass and 10 Hz low-pass.
 */
fun configureOnlineNibpFilter(fs: Int, enf: UtilityFrequency): CombinedFilter {
    return CombinedFilter(fs).apply {
        add(SimpleFilter(fs, IIR.notch(enf.value, fs, 10)))
        add(SimpleFilter(fs, IIR.notch(enf.value * 2, fs, 10)))
        add(SimpleFilter(fs, IIR.butter(2, 1.5f, 0F, fs, IIR_TYPE.HIGH_PASS)))
        add(SimpleFilter(fs, IIR.butter(2, 10f, 0F, fs, IIR_TYPE.LOW_PASS)))
    }
}
