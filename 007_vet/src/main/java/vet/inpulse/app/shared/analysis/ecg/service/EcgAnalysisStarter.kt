package vet.inpulse.app.shared.analysis.ecg.service

import kotlin.uuid.Uuid

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Launch new analysis from the app.
 */
interface EcgAnalysisStarter {

    /**
     * Re launch analysis from an existing session
     * @param recordId the ecg record id corresponding to the analyse
     * @param reportId the report id
     * @param species the ecg record species
     */
    fun startNewAnalysis(
        recordId: Uuid,
        reportId: Uuid,
        species: KnownSpecies,
    ): Boolean

    /**
     * Requests a new analysis to be started
     * @param reportRequestDTO the data to launch the analysis
     */
    fun startNewAnalysis(
        reportRequestDTO: IncloudTelemedicineReportRequestDTO,
    ): Boolean

}
