/*
 * Does the same two-step save as the NibpRecord collector, but files every successful NIBP
 * measurement under an AnestheticRecord's id. The waveform goes to the optional signal store
 * first, then the results-only form goes to the database.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.client.database.application.converters.resultsOnly
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.signalstore.SignalStore

class MonitorPersistenceCollector(
    private val store: SignalStore?,
    private val record: AnestheticRecord,
    private val module: NibpAcquisitionControllerModule,
    private val persistence: SignalStoreAcquisitionPersistence
) :
    FlowCollector<NibpCalculatorOutput.Success> {
    override suspend fun emit(measurement: NibpCalculatorOutput.Success) {

        // Skipped when no store is given, but the database save below still runs. The waveform id
        // and the timestamp both come from the measurement time.
        store?.insertNibp(
            recordId = record.id.toString(),
            waveformId = measurement.measurementTime.toString(),
            samplingRate = module.sampleFrequency,
            timestamp = measurement.measurementTime,
            startDeflationIndex = measurement.startDeflationIndex,
            rawData = measurement.rawBloodPressure,
            metadata = persistence.getStoreNibpMetadata(measurement = measurement)
        )

        // Reached only if the store insert did not throw.
        persistence.db.saveNibpResult(
            recordId = record.id,
            nibpResult = measurement.resultsOnly(),
        )
    }
}
