/*
 * Builds the recording animation's Lottie spec from an embedded JSON string instead of loading a
 * file.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import vet.inpulse.app.shared.views.lotties.RecordingLottieData

internal suspend fun recordingLottieSpec(): LottieCompositionSpec =
    LottieCompositionSpec.JsonString(RecordingLottieData.json)
