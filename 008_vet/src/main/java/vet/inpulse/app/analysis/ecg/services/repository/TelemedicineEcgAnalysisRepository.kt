/*
 * Backs an ECG analysis with one telemedicine report request. Record details and the assigned
 * cardiologist are read from that request object. The report itself is read from and written to a
 * local file cache keyed by the report id, and saving also uploads it to the telemedicine center.
 * Waveform data comes from the given folder through loadEcgRecordDataFromObjectStorage. Saving
 * writes the cache first and uploads only after that succeeds, returning a distinct error for each
 * failing step instead of throwing.
 */
package vet.inpulse.app.analysis.ecg.services.repository

import kotlin.uuid.Uuid

import kotlinx.serialization.json.Json

import okio.Buffer
import okio.Path

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordData
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.analysis.ecg.service.repository.SaveEcgReportResult
import vet.inpulse.app.shared.sync.utils.waitForUploadCompletion
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.DataFileUploaderApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.Gender
import vet.inpulse.shared.utils.md5

class TelemedicineEcgAnalysisRepository(
    private val reportRequestDTO: IncloudTelemedicineReportRequestDTO,
    private val dataFileUploader: DataFileUploaderApi,
    private val fileCache: EcgAnalysisFileCache,
    private val recordDataFolder: Path,
): EcgAnalysisRepository {

    override val type: EcgAnalysisSource = EcgAnalysisSource.TELEMEDICINE
    /**
     * Both ids are read once from the request at construction and stay fixed for this repository's
     * lifetime.
     */
    override val recordId = reportRequestDTO.ecgRecordInfo.id
    override val reportId = reportRequestDTO.id

    /**
     * ignoreUnknownKeys lets cached JSON carrying fields that EcgReport lacks still decode instead
     * of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun loadEcgAnalysisRecordInfo(): Result<EcgAnalysisRecordInfos> = runCatching {
        val examInfo = reportRequestDTO.ecgRecordInfo
        // V1 is the only record-info branch handled here. Null comments and drugs become empty
        // values, and the gender string goes through Gender.parse.
        val params = when(examInfo) {
            is EcgRecordInfoDTO.V1 -> {
                EcgAnalysisRecordInfos(
                    refCode = examInfo.refCode,
                    comments = examInfo.comments.orEmpty(),
                    drugs = examInfo.drugs.orEmpty(),
                    recordResponsibleName = examInfo.responsibleName,
                    recordDate = examInfo.recordStart,
                    reportRequesterName = examInfo.requestorName,
                    patientName = examInfo.patientName,
                    patientOwnerName = examInfo.patientOwnerName,
                    patientBirthDate = examInfo.patientBirthdate,
                    patientWeight = examInfo.patientWeight,
                    patientSex = Gender.parse(examInfo.patientGender),
                    patientSpeciesId = examInfo.patientSpeciesId,
                    patientCustomSpecies = examInfo.patientCustomSpecies,
                    patientBreedId = examInfo.patientBreedId,
                    patientCustomBreed = examInfo.patientCustomBreed,
                    establishmentName = examInfo.establishmentName,
                    establishmentLegalName = examInfo.establishmentLegalName,
                    establishmentLogoUrl = examInfo.establishmentLogoUrl,
                    establishmentAddress = examInfo.establishmentAddress,
                    telemedicineCenterLogoUrl = reportRequestDTO.telemedicineCenterImageUrl,
                )
            }
        }
        params
    }

    override suspend fun loadEcgReportAndCardio(): Result<Pair<EcgReport?, Cardiologist?>> {
        // A cache read error is returned as a failure before any decoding is attempted.
        val reportJson = try {
            fileCache.loadEcgAnalysisJson(reportId)
        } catch (e: Throwable) {
            return Result.failure(e)
        }
        return runCatching {
            // A null from the cache means no report has been saved yet. The result is then a null
            // report, while the cardiologist from the request is still returned.
            val report = if (reportJson != null) {
                json.decodeFromString(EcgReport.serializer(), reportJson)
            } else {
                null
            }
            report to toCardiologist(reportRequestDTO)
        }
    }

    override suspend fun loadEcgRecordData(): Result<EcgAnalysisRecordData> =
        loadEcgRecordDataFromObjectStorage(recordDataFolder)

    override suspend fun saveEcgReport(report: EcgReport): SaveEcgReportResult {
        val reportJson = json.encodeToString(EcgReport.serializer(), report)
        // The JSON is held in one buffer so that each reader sees the same bytes. The peek() views
        // read without consuming, which leaves the buffer full for the upload that consumes it
        // last.
        val buffer = Buffer().apply {
            writeUtf8(reportJson)
        }
        try {
            // A local save failure stops the method here, so nothing is uploaded.
            fileCache.saveEcgAnalysis(reportId, buffer.peek())
        } catch (e: Exception) {
            return SaveEcgReportResult.Error.FailedToPersistLocal(e)
        }
        // The hash is taken from a fresh peek, so it covers the same bytes that the upload sends.
        val hash = buffer.peek().md5()
        val flow = dataFileUploader.uploadTelemedicineEcgAnalysis(
            centerId = reportRequestDTO.telemedicineCenterId,
            recordId = recordId,
            reportId = reportId,
            source = buffer,
            size = buffer.size,
            md5 = hash,
        )
        // Only UploadProgress.Failed counts as an error. Any other final state is reported as
        // success.
        val result = flow.waitForUploadCompletion()
        if (result is UploadProgress.Failed) {
            return SaveEcgReportResult.Error.FailedToUploadRemote(result.error)
        }
        return SaveEcgReportResult.Success(report)
    }

    override suspend fun loadLaudist(id: Uuid): Result<Cardiologist> = runCatching {
        // Throwing inside runCatching makes every call return Result.failure rather than propagate
        // the exception.
        error("Load cardiologist is not supported for telemedicine")
    }

    /**
     * Returns null when the request has no cardiologistId. A missing name becomes an empty string.
     */
    private fun toCardiologist(dto: IncloudTelemedicineReportRequestDTO): Cardiologist? {
        return dto.cardiologistId?.let {
            Cardiologist(
                id = it,
                name = dto.cardiologistName.orEmpty(),
                professionalRegistration = dto.cardiologistProfessionalRegistration,
                signatureUrl = dto.cardiologistSignatureUrl,
            )
        }
    }
}
