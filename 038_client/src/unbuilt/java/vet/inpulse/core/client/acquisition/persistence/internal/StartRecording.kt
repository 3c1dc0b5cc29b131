/*
 * Starts recording for one recordable type by choosing the matching callback and giving it the
 * first controller of the needed module type. If the list has no controller of that type, no
 * callback runs and the function returns without error. Both pulse and SpO2 recording use the same
 * PPG controller type.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import vet.inpulse.core.acquisition.modules.AcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.TemperatureAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.DiscreteAcquisitionPersistenceRecordableType

/**
 * Each callback runs with the worker as its receiver, and the caller supplies a separate callback
 * for each recordable type.
 */
internal suspend fun DiscreteAcquisitionPersistenceWorker.startRecording(
    recordableType: DiscreteAcquisitionPersistenceRecordableType,
    controllers: List<AcquisitionControllerModule>,
    startRecordingEcg: suspend DiscreteAcquisitionPersistenceWorker.(ecgController: EcgAcquisitionControllerModule) -> Unit,
    startRecordingPpgPulse: suspend DiscreteAcquisitionPersistenceWorker.(ppgController: PpgAcquisitionControllerModule) -> Unit,
    startRecordingPpgSpo2: suspend DiscreteAcquisitionPersistenceWorker.(ppgController: PpgAcquisitionControllerModule) -> Unit,
    startRecordingTemp: suspend DiscreteAcquisitionPersistenceWorker.(temperatureController: TemperatureAcquisitionControllerModule) -> Unit,
    startRecordingCapno: suspend DiscreteAcquisitionPersistenceWorker.(capnoController: CapnoAcquisitionControllerModule) -> Unit,
    startRecordingNibp: suspend DiscreteAcquisitionPersistenceWorker.(nibpController: NibpAcquisitionControllerModule) -> Unit,
) {
    when (recordableType) {
        // Only the first match from filterIsInstance is used; for example, with two ECG
        // controllers in the list, the second is never started.
        DiscreteAcquisitionPersistenceRecordableType.ECG_PULSE ->
            controllers
                .filterIsInstance<EcgAcquisitionControllerModule>()
                .firstOrNull()
                ?.let { startRecordingEcg(it) }
        DiscreteAcquisitionPersistenceRecordableType.PPG_PULSE ->
            controllers
                .filterIsInstance<PpgAcquisitionControllerModule>()
                .firstOrNull()
                ?.let { startRecordingPpgPulse(it) }
        // SPO2 picks the same first PPG controller as PPG_PULSE but passes it to the SpO2 callback
        // instead.
        DiscreteAcquisitionPersistenceRecordableType.SPO2 ->
            controllers
                .filterIsInstance<PpgAcquisitionControllerModule>()
                .firstOrNull()
                ?.let { startRecordingPpgSpo2(it) }
        // Temperature recording starts only when the list holds a temperature controller.
        DiscreteAcquisitionPersistenceRecordableType.TEMPERATURE ->
            controllers
                .filterIsInstance<TemperatureAcquisitionControllerModule>()
                .firstOrNull()
                ?.let { startRecordingTemp(it) }
        DiscreteAcquisitionPersistenceRecordableType.CAPNO ->
            controllers
                .filterIsInstance<CapnoAcquisitionControllerModule>()
                .firstOrNull()
                ?.let { startRecordingCapno(it) }
        // When the list holds no NIBP controller, the safe call skips the callback and nothing is
        // recorded.
        DiscreteAcquisitionPersistenceRecordableType.NIBP ->
            controllers
                .filterIsInstance<NibpAcquisitionControllerModule>()
                .firstOrNull()
                ?.let { startRecordingNibp(it) }
    }

}
