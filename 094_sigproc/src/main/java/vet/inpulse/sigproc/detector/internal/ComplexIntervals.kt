package vet.inpulse.sigproc.detector.internal

/**
 * Surrounding windows around a single complex (one QRS complex + P + T),
 * all in sample counts.
 */
data class ComplexIntervals(
    var WR_IQRS: Int = 0,
    var WR_FQRS: Int = 0,
    var WFQRS_T: Int = 0,
    var WT_TI: Int = 0,
    var WT_TF: Int = 0,
    var WIQRS_P: Int = 0,
    var WP_IP: Int = 0,
    var WP_FP: Int = 0,
    var WR_S: Int = 0,
    var RR: Int = 0,
)
