/*
 * Collects NIBP results from the module's stream and appends one measurement per result to the
 * store, tagged with the record and patient. Successes carry pressures and their own trigger time,
 * while failures carry an error text and the time of collection.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.filterIsInstance

import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.signalstore.SignalStore

/** Persists NIBP measurement results to [SignalStore]. */
internal suspend fun PersistNibpResults(
    signalStore: SignalStore,
    module: NibpAcquisitionControllerModule,
    data: AnestheticRecord,
    persistence: SignalStoreAcquisitionPersistence,
) {
    module.nibpResultStream
        .filterIsInstance<NibpResult>()
        .collect {
            // Used as the trigger time for any result that is not a Success.
            val startTime = persistence.clock.now().toEpochMilliseconds()
            // Non-success results store null pressures and a false manual flag; a Success or an
            // unmatched subtype stores a null error.
            signalStore.appendNibpMeasurement(
                recordId = data.id.toString(),
                patientId = persistence.patientId,
                triggerTimestamp = when (it) {
                    is NibpResult.Success -> it.triggerTimestamp
                    else -> startTime
                },
                sysMmHg = (it as? NibpResult.Success)?.sysMmHg,
                diaMmHg = (it as? NibpResult.Success)?.diaMmHg,
                meanMmHg = (it as? NibpResult.Success)?.meanMmHg,
                isManualMeasurement = (it is NibpResult.Success) && it.isManualMeasurement,
                error = when (it) {
                    is NibpResult.InterventionDetected -> "Cuff intervention detected"
                    is NibpResult.CuffNotPlaced -> "Cuff not placed"
                    is NibpResult.Error -> it.message
                    else -> null
                }
            )
        }
}
