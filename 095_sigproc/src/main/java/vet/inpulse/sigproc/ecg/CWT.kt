package vet.inpulse.sigproc.ecg

import kotlin.math.exp
import kotlin.math.pow

/**
 * An input helper structure that provides useful information about the coefficients
 *
 * wavelet_vector_QRS:
 * A vector with the coefficients of a W=ngp trun pseudo-sinc function, used to perform
 * the convolution of the signal D1 , for extrema detection around the QRS global extrema.
 *
 * wavelet_vector_PT:
 * A vector with the coefficients of a W=ngp trun pseudo-sinc function, used to perform
 * the convolution of the signal D2, for extrema detection around the PT global extrema.
 *
 * wavelet_vector_QRS_len:
 * The length of wavelet_vector_QRS.
 *
 * wavelet_vector_PT_len:
 * The length of wavelet_vector_PT.
 *
 * ngp_QRS:
 * Determines the first index of wavelet_vector_QRS employed in the convolution: wavelet_vector_QRS[ngp_QRS=0,1,2,3,4,5,6].
 * For a QRS detection interval of ~200-300 samples ngp_QRS = 2, that is, all coefficients wavelet_vector_QRS[2..6]
 * are used. A different ngp_QRS value tunes the width of the trun pseudo sinc wavelet used in the QRS extrema detection.
 *
 * ngp_PT:
 * Determines the first index of wavelet_vector_PT employed in the convolution: wavelet_vector_PT[ngp_PT=0,1,2,3,4].
 * For a PT detection interval of ~400-450 samples ngp_PT = 0, that is, all coefficients wavelet_vector_PT[0..4] are
 * used. A different ngp_PT value tunes the width of the trun pseudo sinc wavelet used in the T detection.
 */
data class CWT(
    var wavelet_vector_QRS  : FloatArray?,
    var wavelet_vector_PT   : FloatArray?,
    var wavelet_vector_QRS_len  : Int,
    var wavelet_vector_PT_len   : Int,
    var ngp_QRS             : Int,
    var ngp_PT              : Int,
) {
    /**
     * Both wavelet vectors start null with zero lengths, so they must be filled before any
     * convolution uses them.
     */
    companion object {
        /**
         * Only the ngp values depend on species; everything else starts empty.
         */
        fun create(species: Species): CWT =
                CWT(
                    null,
                    null,
                    0,
                    0,
                    species.ngp_qrs,
                    species.ngp_pt,
                )
    }
}

fun _calculate_wavelet( fs: Int, Escala: Double, LWave:Int, WaveletLim: Double): FloatArray{

    var tTemp = -WaveletLim
    var Ts = 1f/fs
    var a = 0.0
    var ptrWave = FloatArray(LWave)

    for(  i in 0 until LWave){

        // Each sample is exp(-(t/Escala)^2) * (-2 t/Escala) * WaveConst, which changes sign at t =
        // 0.
        a = tTemp / Escala
        a = a.pow(2)
        a = exp(-a)

        ptrWave[i] = (a*(-2*(tTemp/Escala))*WaveConst).toFloat()
        // t starts at -WaveletLim and steps by 1/fs, so fs = 500 gives 0.002 s per sample.
        tTemp+=Ts
    }

    return ptrWave

}