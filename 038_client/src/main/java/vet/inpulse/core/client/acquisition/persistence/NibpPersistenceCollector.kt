/*
 * Saves each successful NIBP measurement handed to emit in two places: the raw pressure waveform
 * goes to the optional signal store, and the calculated results go to the owner's database. The
 * store insert always runs before the database save.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.client.database.application.converters.resultsOnly
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.signalstore.SignalStore

internal class NibpPersistenceCollector(
    private val store: SignalStore?,
    private val record: AnestheticRecord,
    private val module: NibpAcquisitionControllerModule,
    private val owner: SignalStoreAcquisitionPersistence
) : FlowCollector<NibpCalculatorOutput.Success> {
    override suspend fun emit(measurement: NibpCalculatorOutput.Success) {
        // If store is null, the waveform insert is skipped but the results are still saved. The
        // measurement time also serves as the waveform id, so two measurements with the same time
        // get the same id.
        store?.insertNibp(
            recordId = record.id.toString(),
            waveformId = measurement.measurementTime.toString(),
            samplingRate = module.sampleFrequency,
            timestamp = measurement.measurementTime,
            startDeflationIndex = measurement.startDeflationIndex,
            rawData = measurement.rawBloodPressure,
            metadata = owner.getStoreNibpMetadata(measurement)
        )
        // This runs after the store insert, so an insert that throws leaves these results unsaved.
        owner.db.saveNibpResult(measurement.resultsOnly(), recordId = record.id)
    }
}
