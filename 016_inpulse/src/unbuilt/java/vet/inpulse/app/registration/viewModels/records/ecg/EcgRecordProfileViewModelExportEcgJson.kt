/*
 * Exports one recorded ECG segment as a pretty-printed JSON file. It loads record and patient
 * details through a repository and keeps only the selected leads of the chosen segment. It filters
 * those leads with the default pipeline, computes R-peak indexes per lead, serializes everything
 * and writes it to the given path. The button state is set to in progress first, and both export
 * states are reset in the finally block whatever the outcome. Any failing step is logged and
 * reported as a notification rather than thrown to the caller.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import okio.Path
import okio.buffer
import vet.inpulse.app.analysis.ecg.services.repository.OrganizationEcgAnalysisRepository
import vet.inpulse.app.analysis.ecg.utils.applyFilter
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordData
import vet.inpulse.app.shared.analysis.ecg.export.EcgExportJson
import vet.inpulse.app.shared.analysis.ecg.export.EcgExportLeadData
import vet.inpulse.app.shared.analysis.ecg.export.EcgExportPatient
import vet.inpulse.app.shared.analysis.ecg.export.EcgExportRecord
import vet.inpulse.app.shared.analysis.ecg.export.EcgExportTechnical
import vet.inpulse.app.shared.services.calculateRIndexes
import vet.inpulse.app.shared.utils.toSigProcSpecies
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.WaveformMetadata

/**
 * segmentIndex must be valid for both waveformsData and waveformsMetadata; an out-of-range index
 * throws inside the try and ends in the failure notification.
 */
private suspend fun EcgRecordProfileViewModel.exportEcgJson(
    data: EcgAnalysisRecordData,
    segmentIndex: Int,
    path: Path,
    selectedLeads: Set<EcgLead>,
) {
    try {
        _jsonExportState.update { ButtonState.InProgress }
        val repository =
            OrganizationEcgAnalysisRepository(
                id,
                id,
                database,
                appSettings.recordDataFolder,
                authManager,
            )
        // A failed load becomes null instead of aborting. The export then continues without a
        // patient section, and the record fields take their defaults: recordDate 0, empty comments
        // and drugs, and null for the rest.
        val recordInfos = repository.loadEcgAnalysisRecordInfo().getOrNull()
        // Leads outside selectedLeads are dropped here, so they appear neither in leadsIncluded
        // nor in leads; an empty selection yields empty lead lists.
        val waveformData = data.waveformsData[segmentIndex].filterKeys { it in selectedLeads }
        // Only V1 metadata is handled; any other version throws NoWhenBranchMatchedException,
        // which the catch turns into FailedToExportJson.
        val (samplingFreq, numSamples, startTime) =
            when (val md = data.waveformsMetadata[segmentIndex]) {
                is WaveformMetadata.V1 -> Triple(md.samplingFrequency, md.numSamples, md.startTime)
                else -> throw NoWhenBranchMatchedException()
            }
        // Apply default filter for export
        val filterPipeline = FilterPipeline.default()
        // Each lead is filtered independently with the same pipeline and sampling frequency, and
        // only the filtered samples are exported.
        val filteredWaveformData =
            waveformData.mapValues { (_, samples) ->
                applyFilter(samples, filterPipeline, samplingFreq)
            }
        // Build export data
        val exportData =
            EcgExportJson(
                patient =
                    recordInfos?.let {
                        // Custom species or breed text takes precedence over the numeric ids,
                        // which are stringified only when no custom value exists.
                        EcgExportPatient(
                            name = it.patientName,
                            ownerName = it.patientOwnerName,
                            birthDate = it.patientBirthDate,
                            weight = it.patientWeight,
                            sex = it.patientSex?.name,
                            speciesId = it.patientCustomSpecies ?: it.patientSpeciesId?.toString(),
                            breedId = it.patientCustomBreed ?: it.patientBreedId?.toString(),
                        )
                    },
                record =
                    EcgExportRecord(
                        refCode = recordInfos?.refCode,
                        recordDate = recordInfos?.recordDate ?: 0L,
                        vetName = recordInfos?.recordResponsibleName,
                        requesterName = recordInfos?.reportRequesterName,
                        comments = recordInfos?.comments ?: "",
                        drugs = recordInfos?.drugs ?: "",
                        establishmentName = recordInfos?.establishmentName,
                        establishmentAddress = recordInfos?.establishmentAddress,
                    ),
                technical =
                    EcgExportTechnical(
                        samplingFrequency = samplingFreq,
                        numSamples = numSamples,
                        segmentIndex = segmentIndex,
                        startTime = startTime,
                        ecgDataType = data.ecgDataType.name,
                        leadsIncluded = filteredWaveformData.keys.map { it.name },
                        filterConfig = filterPipeline,
                    ),
                // include only selected leads
                leads =
                    run {
                        // Unknown species id is passed as -1
                        val species =
                            KnownSpecies.parse(recordInfos?.patientSpeciesId ?: -1).toSigProcSpecies()
                        // Truncates the frequency for R-peak detection, so 499.9 becomes 499,
                        // while the technical section keeps the original value.
                        val samplingRateInt = samplingFreq.toInt()
                        // R indexes are computed on the same filtered samples that are written
                        // out, so they index into the exported sample list.
                        filteredWaveformData.map { (lead, samples) ->
                            EcgExportLeadData(
                                name = lead.name,
                                samples = samples.toList(),
                                rIndexes =
                                    calculateRIndexes(
                                        lead = samples,
                                        species = species,
                                        samplingFrequency = samplingRateInt,
                                    ),
                            )
                        }
                    },
            )
        // Serialize to JSON
        val json =
            Json {
                prettyPrint = true
            }
        // The whole string is built before the sink is opened, so a serialization failure leaves
        // the target file untouched.
        val jsonString = json.encodeToString(EcgExportJson.serializer(), exportData)
        // Write to file
        appSettings.fileSystem.sink(path).buffer().use { sink ->
            sink.writeUtf8(jsonString)
        }
        // Reached only after use has closed the sink, so success is reported once the write has
        // completed.
        emitNotification(EcgRecordNotification.ExportJsonSuccess)
    } catch (e: Exception) {
        logger.e(e) {
            "Failed to export ECG JSON; segmentIndex=$segmentIndex, path=$path"
        }
        emitNotification(EcgRecordNotification.FailedToExportJson)
    } finally {
        // Runs on success and failure alike, so the button always returns to Idle and the pending
        // export data is cleared.
        _jsonExportState.update { ButtonState.Idle }
        _ecgDataForExport.update { EcgDataForExportState.Idle }
    }
}
