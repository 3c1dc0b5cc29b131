package vet.inpulse.signalstore

import vet.inpulse.miroza.core.device.data.EcgData

/**
 * Write ECG waveform chunk separated in channel data to database with [waveformId] and [numSamples].
 *
 * @param numChannels Number of channels in [data].
 * @param data List of ECG data.
 * @param waveformId ID of corresponding ECG waveform in database.
 * @param numSamples Number of samples that are getting stored.
 * @param storage Storage option for data blobs.
 */
suspend fun SignalStore.insertEcgWaveformDataChannels(
    numChannels: Int,
    data: List<EcgData>,
    waveformId: String,
    numSamples: Int,
    storage: Storage,
) {
    // The ECG data is split into per-channel data and lead-off values first, because the stored
    // waveform takes these as separate arguments.
    val separatedEcgData = separateInEcgChannels(numChannels, data)
    this.insertEcgWaveformData(
        waveformId = waveformId,
        numSamples = numSamples,
        data = separatedEcgData.data,
        leadOff = separatedEcgData.leadOff,
        storage = storage
    )
}
