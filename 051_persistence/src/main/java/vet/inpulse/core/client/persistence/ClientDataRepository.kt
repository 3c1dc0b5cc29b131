package vet.inpulse.core.client.persistence

import kotlin.uuid.Uuid
import okio.FileSystem
import okio.Path
import vet.inpulse.core.client.database.application.ApplicationDBConnector
import vet.inpulse.core.models.model.DrugItem
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.FullAnestheticRecord
import vet.inpulse.core.models.model.FullEcgRecord
import vet.inpulse.core.models.model.FullNibpRecord
import vet.inpulse.core.models.model.FullPatient
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.repository.StaticDataDBConnector

/**
 * Data access for the client: the application and static-data connectors plus whole-aggregate
 * loads. Each operation returns a Result, so failures come back as values rather than thrown
 * exceptions; a whole-aggregate load of a missing row succeeds with null.
 */
public interface ClientDataRepository : ApplicationDBConnector, StaticDataDBConnector {

    public val fileSystem: FileSystem

    public val ecgAnalysisFolder: Path

    public val recordDataFolder: Path

    public suspend fun loadFullPatient(id: Uuid): Result<FullPatient?>

    public suspend fun loadFullAnestheticRecord(recordId: Uuid): Result<FullAnestheticRecord?>

    public suspend fun loadFullEcgRecord(recordId: Uuid): Result<FullEcgRecord?>

    /**
     * NIBP values are derived through the given calculator rather than stored, so results depend
     * on which calculator the caller passes.
     */
    public suspend fun loadFullNibpRecord(recordId: Uuid, nibpCalculator: NibpCalculator): Result<FullNibpRecord?>

    public suspend fun listAllDrugItems(): Result<List<DrugItem>>

    /**
     * Only successful calculator outputs are returned; failed measurements are left out of the
     * list.
     */
    public suspend fun loadAllCompleteNibpMeasurementsFromRecord(recordId: Uuid, nibpCalculator: NibpCalculator): Result<List<NibpCalculatorOutput.Success>>

    /**
     * A null success value means no measurement at that timestamp; a failure means the lookup
     * itself failed.
     */
    public suspend fun loadNibpMeasurementOrNull(
        recordId: Uuid,
        timestamp: Long,
        nibpCalculator: NibpCalculator,
    ): Result<NibpCalculatorOutput.Success?>

    public suspend fun saveEcgReport(report: EcgReport): Result<EcgReport>
    /**
     * A missing report yields success with null, not a failure.
     */
    public suspend fun loadEcgReport(reportId: Uuid): Result<EcgReport?>
}
