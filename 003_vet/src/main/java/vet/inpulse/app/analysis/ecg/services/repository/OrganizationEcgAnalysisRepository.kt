/*
 * Serves ECG analysis data for the organization source: record details, the report and
 * veterinarians come from the client data repository, and record data is loaded from a folder
 * path. The record and report ids are fixed at construction, so one instance serves one record and
 * report pair. Each load returns a Result, and failures inside a load end up in that Result
 * instead of being thrown.
 */
package vet.inpulse.app.analysis.ecg.services.repository

import kotlin.Pair
import kotlin.uuid.Uuid
import okio.Path
import org.koin.core.component.KoinComponent
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordData
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.analysis.ecg.data.toCardiologist
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.analysis.ecg.service.repository.SaveEcgReportResult
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.shared.utils.toUuidOrNull

class OrganizationEcgAnalysisRepository(
    override val recordId: Uuid,
    override val reportId: Uuid,
    private val db: ClientDataRepository,
    private val recordDataFolder: Path,
    private val authManager: AuthenticationManager
) : EcgAnalysisRepository, KoinComponent {
    override val type: EcgAnalysisSource get() = EcgAnalysisSource.ORGANIZATION

    override suspend fun loadEcgAnalysisRecordInfo(): Result<EcgAnalysisRecordInfos> {
        // Inside mapCatching, a null record makes requireNotNull throw, so the call returns a
        // failure instead of crashing.
        return db.loadFullEcgRecord(recordId)
            .mapCatching { fullEcg ->
                val ecg = requireNotNull(fullEcg).record
                // A missing patient, owner, clinic, responsible or requester leaves the matching
                // fields null instead of failing.
                val patient = fullEcg.patient?.patient
                val clinic = fullEcg.clinic

                // The telemedicine center logo is always null for this source.
                EcgAnalysisRecordInfos(
                    refCode = ecg.refCode,
                    comments = ecg.comments,
                    drugs = ecg.drugs,
                    recordResponsibleName = fullEcg.responsible?.name,
                    recordDate = ecg.recordStart,
                    reportRequesterName = fullEcg.requestor?.name,
                    patientName = patient?.name,
                    patientOwnerName = fullEcg.patient?.owner?.name,
                    patientBirthDate = patient?.birthDate,
                    patientWeight = patient?.weight,
                    patientSex = patient?.gender,
                    patientSpeciesId = patient?.speciesId,
                    patientCustomSpecies = patient?.customSpecies,
                    patientBreedId = patient?.breedId,
                    patientCustomBreed = patient?.customBreed,
                    establishmentName = clinic?.name,
                    establishmentLegalName = clinic?.legalName,
                    establishmentLogoUrl = clinic?.logoUrl,
                    establishmentAddress = clinic?.address,
                    telemedicineCenterLogoUrl = null
                )
            }
    }

    override suspend fun loadEcgReportAndCardio(): Result<Pair<EcgReport?, Cardiologist?>> {
        return db.loadEcgReport(reportId)
            .mapCatching { report ->
                val cardio = when {
                    // If a cardiologist id is set, getOrThrow inside mapCatching turns a failed
                    // veterinarian load into a failure of the whole call. The fallback branch uses
                    // getOrNull, so a failed load there only leaves the cardiologist null.
                    report?.cardiologistId != null -> {
                        db.loadVeterinarian(report.cardiologistId!!)
                            .getOrThrow()?.let { it.toCardiologist() }
                    }
                    else -> {
                        // No cardiologist on the report yet: use the current user's veterinarian profile
                        authManager.currentUserId
                            .value
                            .toUuidOrNull()
                            ?.let { u ->
                                db.loadVeterinariansFromUser(u)
                                    .getOrNull()
                                    ?.firstOrNull()
                                    ?.let { it.toCardiologist() }
                            }
                    }
                }

                // Both parts may be null. For example, a missing report with a current user id
                // that is not a UUID gives Pair(null, null) as a success.
                Pair(report, cardio)
            }
    }

    override suspend fun loadEcgRecordData(): Result<EcgAnalysisRecordData> {
        return try {
            // The record data is read from recordDataFolder, which was given at construction.
            loadEcgRecordDataFromObjectStorage(recordDataFolder)
        } catch (e: Exception) {
            e.printStackTrace()

            // Any exception thrown while loading is returned as a failure, so callers only have to
            // check the Result.
            Result.failure(e)
        }
    }

    override suspend fun saveEcgReport(report: EcgReport): SaveEcgReportResult {
        val result = db.saveEcgReport(report)

        // The saved value is wrapped in Success, and any persistence exception becomes
        // FailedToPersistLocal.
        return result.fold(
            onSuccess = SaveEcgReportResult::Success,
            onFailure = SaveEcgReportResult.Error::FailedToPersistLocal
        )
    }

    override suspend fun loadLaudist(id: Uuid): Result<Cardiologist?> {
        val veterinarianResult = db.loadVeterinarian(id)

        return if (veterinarianResult.isSuccess) {
            // A successful lookup that finds no veterinarian gives success(null), not a failure.
            Result.success(veterinarianResult.getOrNull()?.toCardiologist())
        } else {
            // The exception is always present here because the result is known to be a failure.
            Result.failure(veterinarianResult.exceptionOrNull()!!)
        }
    }
}
