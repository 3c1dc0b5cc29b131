/*
 * Subtracts shapeT from tAmp, exposed as an internal suspend lambda.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

internal val tAmpDifference: suspend (Float, Float) -> Float = { tAmp, shapeT ->
    tAmp - shapeT
}
