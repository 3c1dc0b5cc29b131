package vet.inpulse.app.analysis.ecg.services.repository

import okio.Path
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordData
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.core.models.model.DeviceConnectionMetadata
import vet.inpulse.core.models.model.DeviceMetadata
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.core.models.model.WaveformMetadata
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.signalstore.SignalStore

private val logger = analysisLogModule.getLogger("EcgAnalysisRepository")

/**
 * Loads ECG record data from object storage and returns an [EcgAnalysisRecordData] instance containing the ECG signals,
 * data type, and metadata.
 *
 * @param recordDataFolder The folder where the record data is stored.
 * @return A [Result] holding the [EcgAnalysisRecordData], or the failure that occurred while loading it.
 */
suspend fun EcgAnalysisRepository.loadEcgRecordDataFromObjectStorage(
    recordDataFolder: Path,
): Result<EcgAnalysisRecordData> = runCatching {
    // The store is opened inside use so it is closed even when loading throws.
    SignalStore.openAsTemp(
        fileName = "${this.recordId}.inpdat",
        tempDir = recordDataFolder,
    ).use { signalStore: SignalStore ->
        val deviceType = signalStore.getDeviceTypeOrNull()

        val waveformMetadatas = signalStore.listEcgWaveformsFromRecord(this.recordId.toString())
        // Fails the whole load when the record has no ECG waveforms, rather than returning empty
        // record data.
        require(waveformMetadatas.isNotEmpty()) { "No ECG waveforms found in record ${this.recordId}" }

        // Records the positions of waveforms rejected for missing data or leads, so the matching metadata
        // entries can be filtered out afterwards.
        val waveformIndexesToRemove = mutableListOf<Int>()
        val allWaveformData =
            waveformMetadatas.mapIndexedNotNull { index, waveformMetadata ->
                val waveformData =
                    signalStore.loadEcgWaveformData(waveformMetadata.id) ?: run {
                        waveformIndexesToRemove.add(index)
                        return@mapIndexedNotNull null
                    }
                val result = waveformData.putDataIntoMap(deviceType)

                // If the result map doesn't contain the D1 and D2 leads, remove the waveform from the list
                if (!result.containsKey(EcgLead.D1) || !result.containsKey(EcgLead.D2)) {
                    // A waveform with an unsupported channel count maps to an empty map and is
                    // dropped here too, since it has no D1 or D2.
                    waveformIndexesToRemove.add(index)
                    logger.w { "Waveform ${waveformMetadata.id} does not contain required leads D1 and D2, skipping it" }
                    return@mapIndexedNotNull null
                }

                result
            }
        val dataType =
            // 8 leads in the first waveform means 6 precordials; otherwise an Agile device has a PAD lead,
            // and any other or unknown device has a single precordial.
            when {
                // first() throws if every waveform was skipped, and runCatching turns that into a
                // failed Result; only the first waveform decides the data type for the whole
                // record.
                allWaveformData.first().size == 8 -> EcgDataType.BIPOLARS_WITH_6_PRECORDIALS
                else -> {
                    when {
                        deviceType?.isAgile() == true -> EcgDataType.BIPOLARS_WITH_PAD
                        else -> EcgDataType.BIPOLARS_WITH_1_PRECORDIAL
                    }.also {
                        if (deviceType == null) {
                            logger.w { "DeviceType is unknown, assuming BIPOLARS_WITH_1_PRECORDIAL" }
                        }
                    }
                }
            }
        // Drops the same indexes skipped above so metadata stays aligned one-to-one with
        // leadsData.
        val waveformsMetadata =
            waveformMetadatas.filterIndexed { index, _ -> waveformIndexesToRemove.contains(index).not() }
                .map { waveformMetadata ->
                    WaveformMetadata.V1(
                        numSamples = waveformMetadata.totalSamples,
                        samplingFrequency = waveformMetadata.samplingRate,
                        startTime = waveformMetadata.timestamp,
                    )
                }

        EcgAnalysisRecordData(
            waveformsData = allWaveformData,
            waveformsMetadata = waveformsMetadata,
            ecgDataType = dataType,
        )
    }
}

/**
 * Fuses a 2D array of ECG signals into a map of leads and their corresponding ECG signals.
 * The input array must contain 2, 3 or 8 arrays; any other size gives an empty map.
 */
private fun Array<FloatArray>.putDataIntoMap(deviceType: DeviceType?): Map<EcgLead, FloatArray> {
    val result = mutableMapOf<EcgLead, FloatArray>()

    when (this.size) {
        2 -> {
            result += mapOf(EcgLead.D1 to this[0])
            result += mapOf(EcgLead.D2 to this[1])
        }
        3 -> {
            // With three channels the third lead is PAD for Agile devices and V1 for every other
            // device, including an unknown one.
            val thirdLeadType = when {
                deviceType?.isAgile() == true -> EcgLead.PAD
                else -> EcgLead.V1
            }
            result += mapOf(EcgLead.D1 to this[0])
            result += mapOf(EcgLead.D2 to this[1])
            result += mapOf(thirdLeadType to this[2])
        }
        8 -> {
            val leads = mutableListOf(
                EcgLead.D1,
                EcgLead.D2,
            )
            // For 8 channels, channels 2 onward are assigned to EcgLead.getPrecordials() in its
            // declared order, so that list's order fixes which channel becomes which lead.
            leads.addAll(EcgLead.getPrecordials())

            leads.forEachIndexed { index, lead ->
                result += mapOf(lead to this[index])
            }
        }
        else -> {
            // Unsupported channel count: no leads are mapped
        }
    }

    return result
}

/**
 * Gets the current [DeviceType] from the signal store, or null if it is not recorded.
 */
private suspend fun SignalStore.getDeviceTypeOrNull(): DeviceType? {
    // Only the first record's metadata is read; first() throws if the store holds no records.
    val rootRecordMeta = listAllRecords().first()
    val rootMetadata = rootRecordMeta.metadata ?: return null

    var deviceType: DeviceType? = null
    when (rootMetadata) {
        is RecordMetadata.V1 -> {
            // Only the first device connection is consulted; with no connections, no device or no
            // metadata the type is unknown.
            val deviceConnection = rootMetadata.deviceConnections.firstOrNull() ?: return null
            when (deviceConnection) {
                is DeviceConnectionMetadata.V1 -> {
                    val device = deviceConnection.device ?: return null
                    when (device) {
                        is DeviceMetadata.V1 -> {
                            // The stored hardware byte is narrowed with toByte, so only its low 8
                            // bits reach the lookup.
                            deviceType = DeviceType.getDeviceTypeFromByte(device.hardwareByte)
                        }
                    }
                }
            }
        }
    }

    return deviceType
}

/**
 * Returns true if the [DeviceType] is an Agile type.
 */
private fun DeviceType.isAgile(): Boolean {
    return this == DeviceType.AGILE || this == DeviceType.AGILE_V2
}
