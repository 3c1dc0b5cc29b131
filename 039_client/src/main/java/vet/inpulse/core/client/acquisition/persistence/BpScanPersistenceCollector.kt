/*
 * Persists each successful NIBP calculation collected from a flow against one NibpRecord. The raw
 * pressure waveform, sampling rate and deflation start index go to the optional signal store, then
 * the results-only form goes to the database through the shared persistence object.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.client.database.application.converters.resultsOnly
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.signalstore.SignalStore

class BpScanPersistenceCollector(
    private val store: SignalStore?,
    private val record: NibpRecord,
    private val module: NibpAcquisitionControllerModule,
    private val persistence: SignalStoreAcquisitionPersistence
) :
    FlowCollector<NibpCalculatorOutput.Success> {
    override suspend fun emit(measurement: NibpCalculatorOutput.Success) {
        // A null store skips only the waveform; the result is still saved below. The waveform id
        // is the measurement time as text, so it is distinct only per timestamp.
        store?.insertNibp(
            recordId = record.id.toString(),
            waveformId = measurement.measurementTime.toString(),
            samplingRate = module.sampleFrequency,
            timestamp = measurement.measurementTime,
            startDeflationIndex = measurement.startDeflationIndex,
            rawData = measurement.rawBloodPressure,
            metadata = persistence.getStoreNibpMetadata(measurement = measurement)
        )

        // Runs after the store insert, so an exception thrown there means no database result is
        // written.
        persistence.db.saveNibpResult(
            nibpResult = measurement.resultsOnly(),
            recordId = record.id
        )
    }
}
