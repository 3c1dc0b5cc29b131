/*
 * Species helpers for ECG acquisition: detector species mapping, inclusive pulse-interval bounds
 * and beats-per-minute conversion, plus picking a controller module by type, splitting an ECG
 * stream into windows of consecutive sample ids, and building versioned connection metadata from a
 * device.
 */
package vet.inpulse.core.acquisition

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlin.time.Instant
import vet.inpulse.core.acquisition.modules.AcquisitionControllerModule
import vet.inpulse.core.models.model.DeviceConnectionMetadata
import vet.inpulse.core.models.model.DeviceMetadata
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.signalprocessing.ecg.onlinedetector.SpeciesForOnlineDetector
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.locator.DeviceInfo

/**
 * Every species not listed, not just dogs, falls back to the dog detector.
 */
internal fun KnownSpecies.toPatientFromEcgDetector() = when (this) {
    KnownSpecies.HORSE -> SpeciesForOnlineDetector.HORSE
    KnownSpecies.CAT, KnownSpecies.MUSTELINA -> SpeciesForOnlineDetector.CAT
    else -> SpeciesForOnlineDetector.DOG
}

/**
 * Both bounds are inclusive: for a dog, 180 and 3000 pass while 179 and 3001 fail.
 */
internal fun KnownSpecies.isPulseIntervalOk(interval: Long): Boolean {
    val minInterval = getMinIntervalBetweenPulses()
    val maxInterval = getMaxIntervalBetweenPulses()
    return minInterval <= interval && interval <= maxInterval
}

internal fun KnownSpecies.getMinIntervalBetweenPulses(): Int {
    return when (this) {
        KnownSpecies.HORSE -> 220
        KnownSpecies.DOG -> 180
        KnownSpecies.CAT -> 150
        else -> 100
    }
}

internal fun KnownSpecies.getMaxIntervalBetweenPulses(): Int {
    return when (this) {
        KnownSpecies.HORSE -> 5000
        else -> 3000
    }
}

/**
 * Divides 60000 by the interval, so 500 gives 120; a zero interval yields infinity, which toInt
 * turns into Int.MAX_VALUE.
 */
internal fun Float.toBpm() = (60000 / this).toInt()
internal fun Int.toBpm() = (60000F / this).toInt()

internal inline fun <reified T : AcquisitionControllerModule> List<AcquisitionControllerModule>.findOrNull(): T? {
    return this.filterIsInstance<T>().firstOrNull()
}

// Starts a new inner flow each time the sample id sequence has a gap
internal fun Flow<EcgData>.windowOnSampleGap() = channelFlow {
    // Rendezvous channels make each send wait for the window's collector; emitting the first
    // window before collecting means an empty upstream still yields one empty window.
    var currentChannel = Channel<EcgData>()
    var previousData: EcgData? = null
    val currentChannelFlow = currentChannel.consumeAsFlow()
    send(currentChannelFlow)

    collect { newData ->
        previousData.let { previous ->
            if (previous == null) {
                previousData = newData
                currentChannel.send(newData)
                return@collect
            }
            // Only a jump of more than one starts a new window: ids 10 then 12 split, while 10
            // then 11, a repeat or a lower id stay in the current one.
            if (newData.sampleId - previous.sampleId > 1) {
                currentChannel.close()
                currentChannel = Channel()
                send(currentChannel.consumeAsFlow())
            }
            currentChannel.send(newData)
            previousData = newData
        }
    }
    currentChannel.close()
}

internal fun Device.extractMetadata(connectionTime: Instant): DeviceConnectionMetadata =
    DeviceConnectionMetadata.V1(
        deviceInfo.let { it.toMetadata() },
        `interface`.toString(),
        connectionTime.toEpochMilliseconds()
    )

private fun DeviceInfo.toMetadata(): DeviceMetadata = DeviceMetadata.V1(
    deviceType.deviceTypeByte,
    deviceType.name,
    macAddress,
    firmwareVersion
)
