package vet.inpulse.sigproc.filters

/***
 *
 * Filter b coefficients (numerator)
 * Filter a coefficients (denominator)
 */
data class FilterCoeff(val numerator: FloatArray, val denominator: FloatArray)
