package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import vet.inpulse.app.shared.utils.bufferArray
import vet.inpulse.app.util.detectUtilityFrequency
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.windowOnSampleGap
import vet.inpulse.core.models.utils.UtilityFrequency

/**
 * A non-UNKNOWN mode is applied directly; UNKNOWN means detect from the signal. The charging flag
 * is ignored here.
 */
suspend fun EcgAcquisitionDeviceViewModel.applyAutomaticUtilityFrequency(
    pair: Pair<Boolean, UtilityFrequency>,
    ecg: EcgAcquisitionControllerModule,
    lastDecision: Ref.ObjectRef<UtilityFrequency?>
) {
    // Handle changes in automatic mode preference or charging state
    val (_, mode) = pair
    logger.v { "Auto UtilityFrequency: changed preferences: $mode" }

    // apply user mode if it's not automatic
    if (mode != UtilityFrequency.UNKNOWN) {
        // If not in automatic mode, apply the manual selection
        ecg.changeUtilityFrequency(mode)
        lastDecision.element = mode
        return
    }

    // Detection runs on exactly this many D2 samples.
    val frameSize = 1024

    // Take the first D2 lead buffer of frameSize samples from the first gap-free window
    val overlappedBatch = ecg.rawDataStream.windowOnSampleGap()
        .mapLatest { window ->
            EcgDataToD2Flow(window).bufferArray(frameSize).first()
        }.first()
    val sampleRate = nominalEcgSamplingRate.value.nominal
    val detectedFrequency = detectUtilityFrequency(
        overlappedBatch.data,
        0,
        frameSize,
        sampleRate
    )
    // Only a changed result is pushed to the controller, and lastDecision carries it across calls.
    if (lastDecision.element != detectedFrequency) {
        ecg.changeUtilityFrequency(detectedFrequency)
        lastDecision.element = detectedFrequency
    }
    logger.d { "Auto UtilityFrequency: detected $detectedFrequency" }
}
