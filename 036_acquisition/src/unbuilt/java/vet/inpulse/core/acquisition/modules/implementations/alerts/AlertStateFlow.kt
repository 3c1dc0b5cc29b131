/*
 * Combines ten input flows into a stream of alert states. Whenever any input emits, once every
 * input has emitted at least once, the latest values are read by position. They are then passed
 * through a chain of compute functions, each taking the previous stage's state as its base: ECG,
 * PPG, SpO2, NIBP, temperature, then capnography. The AtomicBoolean flags live as long as this
 * object and are passed into the matching stages on every emission.
 */
package vet.inpulse.core.acquisition.modules.implementations.alerts

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.miroza.core.device.data.TemperatureData

private class AlertStateFlow(
    private val flows: Array<out Flow<Any?>>,
    private val module: AlertAcquisitionControllerModuleImpl,
    private val heartRateChangedAtLeastOnce: AtomicBoolean,
    private val ppgPulseChangedAtLeastOnce: AtomicBoolean,
    private val spo2ChangedAtLeastOnce: AtomicBoolean,
    private val tempChangedAtLeastOnce: AtomicBoolean,
    private val etco2ChangedAtLeastOnce: AtomicBoolean,
    private val ico2ChangedAtLeastOnce: AtomicBoolean,
    private val respRateChangedAtLeastOnce: AtomicBoolean,
    private val isBreathDetectedChangedAtLeastOnce: AtomicBoolean
) : Flow<AcquisitionAlertState> {

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<AcquisitionAlertState>) {
        // The array has one slot per flow holding that flow's latest value, so flows needs at
        // least ten entries in exactly the order cast below.
        collector.combineInternal(flows, arrayFactory = { arrayOfNulls<Any?>(flows.size) }) { array ->
            val configuration =
                array[0] as Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>
            // A value of the wrong type throws ClassCastException; nulls pass the nullable casts
            // but fail for configuration and lastBreathAndNow.
            val heartRate = array[1] as Int?
            val ppgPulse = array[2] as Int?
            val spo2 = array[3] as Float?
            val nibpCalculatorOutput = array[4] as NibpCalculatorOutput.Success?
            val temperature = array[5] as TemperatureData?
            val etco2 = array[6] as Int?
            val ico2 = array[7] as Int?
            val respRate = array[8] as Int?
            val lastBreathAndNow =
                array[9] as AlertAcquisitionControllerModuleImpl.LastBreathAndNow

            // The chain starts from the state currently held in module.alertState, not from an
            // empty state.
            val ecgAlertState = AlertAcquisitionControllerModuleImpl.computeEcgAlertState(
                module.alertState.value,
                configuration,
                heartRate,
                heartRateChangedAtLeastOnce,
            )
            val ppgAlertState = AlertAcquisitionControllerModuleImpl.computePpgAlertState(
                ecgAlertState,
                configuration,
                ppgPulse,
                ppgPulseChangedAtLeastOnce,
            )
            val spo2AlertState = AlertAcquisitionControllerModuleImpl.computeSpo2AlertState(
                ppgAlertState,
                configuration,
                spo2,
                spo2ChangedAtLeastOnce
            )
            // NIBP has no changed-at-least-once flag and reads only a successful calculator output
            // or null.
            val nibpAlertState = AlertAcquisitionControllerModuleImpl.computeNibpAlertState(
                spo2AlertState,
                configuration,
                nibpCalculatorOutput
            )
            val temperatureAlertState =
                AlertAcquisitionControllerModuleImpl.computeTemperatureAlertState(
                    nibpAlertState,
                    configuration,
                    temperature,
                    tempChangedAtLeastOnce
                )
            val capnoAlertState = AlertAcquisitionControllerModuleImpl.computeCapnoAlertState(
                temperatureAlertState,
                configuration,
                etco2,
                etco2ChangedAtLeastOnce,
                ico2,
                ico2ChangedAtLeastOnce,
                respRate,
                respRateChangedAtLeastOnce,
                lastBreathAndNow,
                isBreathDetectedChangedAtLeastOnce
            )

            // Only the capnography stage's result is emitted, so one state is emitted per combined
            // update.
            emit(capnoAlertState)
        }
    }
}
