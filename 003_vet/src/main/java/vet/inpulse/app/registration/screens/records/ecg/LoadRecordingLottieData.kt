/*
 * Builds a compottie LottieCompositionSpec from the JSON text held in RecordingLottieData; being
 * suspend, it can only be called from a coroutine.
 */
package vet.inpulse.app.registration.screens.records.ecg

import io.github.alexzhirkevich.compottie.LottieCompositionSpec

import vet.inpulse.app.shared.views.lotties.RecordingLottieData

suspend fun loadRecordingLottieData(): LottieCompositionSpec {
    return LottieCompositionSpec.JsonString(RecordingLottieData.json)
}
