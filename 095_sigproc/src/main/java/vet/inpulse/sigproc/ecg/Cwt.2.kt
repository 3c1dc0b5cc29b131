package vet.inpulse.sigproc.ecg

import kotlin.math.exp
import kotlin.math.pow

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
