package vet.inpulse.app.registration.screens.records.nibp

import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import vet.inpulse.app.shared.views.lotties.RecordingLottieData

/**
 * Builds the Lottie composition spec for the recording animation from the JSON held in
 * RecordingLottieData. Because it is declared suspend, callers must run it inside a coroutine.
 */
internal suspend fun recordingLottieSpec(): LottieCompositionSpec
    = LottieCompositionSpec.JsonString(RecordingLottieData.json)
