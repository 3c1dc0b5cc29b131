/*
 * Receives successful NIBP measurements and, for each one, stores the raw pressure data in the
 * signal store when one is given, then saves the results to the database through the persistence
 * object's db. Taking only the Success subtype lets it sit downstream of NibpSuccessFilterFlow.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.client.database.application.converters.resultsOnly
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.signalstore.SignalStore

/**
 * Persists each successful NIBP measurement to the SignalStore (if a store is provided),
 * then writes its results to the database.
 */
internal class NibpSaveCollector<T>(
    private val store: SignalStore?,
    private val record: NibpRecord,
    private val module: NibpAcquisitionControllerModule,
    private val persistence: SignalStoreAcquisitionPersistence,
) : FlowCollector<NibpCalculatorOutput.Success> {
    override suspend fun emit(measurement: NibpCalculatorOutput.Success) {
        // When store is null this whole call is skipped, but the database save below still runs.
        store?.insertNibp(
            record.id.toString(),
            measurement.measurementTime.toString(),
            module.sampleFrequency,
            measurement.measurementTime,
            measurement.startDeflationIndex,
            measurement.rawBloodPressure,
            persistence.getStoreNibpMetadata(measurement),
        )
        // Runs only after the store insert returns, so if insertNibp throws, no database result is
        // saved.
        persistence.db.saveNibpResult(measurement.resultsOnly(), record.id)
    }
}
