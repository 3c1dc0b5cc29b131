package vet.inpulse.app.shared.analysis.ecg.service.repository

import kotlin.Pair
import kotlin.Result
import kotlin.uuid.Uuid

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordData
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.core.models.model.EcgReport

/**
 * Repository to load ecg
 */
interface EcgAnalysisRepository {

    /** Get the analyse type source */
    val type: EcgAnalysisSource
    /**
     * Identifies the ECG record that the load methods read from.
     */
    val recordId: Uuid
    /**
     * Identifies the report that is loaded and saved.
     */
    val reportId: Uuid

    /**
     * Load the cardiologist
     * @param id the laudist id
     */
    suspend fun loadLaudist(id: Uuid): Result<Cardiologist?>

    /**
     * Load the record analysis information according to source
     */
    suspend fun loadEcgAnalysisRecordInfo(): Result<EcgAnalysisRecordInfos>

    /**
     * Loads the report together with its signing cardiologist in one result.
     */
    suspend fun loadEcgReportAndCardio(): Result<Pair<EcgReport?, Cardiologist?>>

    /**
     * Load the ECG record Metadata
     */
    suspend fun loadEcgRecordData(): Result<EcgAnalysisRecordData>

    /**
     * Returns a typed outcome instead of Result so callers can tell remote, local and
     * missing-laudist failures apart.
     */
    suspend fun saveEcgReport(report: EcgReport): SaveEcgReportResult
}
