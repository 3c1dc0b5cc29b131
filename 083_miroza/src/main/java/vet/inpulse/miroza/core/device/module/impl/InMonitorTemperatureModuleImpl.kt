/*
 * Turns temperature messages from the device engine into a stream of TemperatureData. initialize
 * starts a coroutine that keeps only this epoch's TempDataMessage packets and stops on the
 * engine's stop signal. Each sample in a packet becomes one emitted reading, with both channels
 * converted by a shared TemperatureCalculator.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import vet.inpulse.miroza.core.device.data.TemperatureData
import vet.inpulse.miroza.core.device.module.TemperatureModule
import vet.inpulse.miroza.core.device.module.hardware.TemperatureCalculator
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.TempDataMessage
import vet.inpulse.miroza.core.protocol.message.TempModuleSample

internal class InMonitorTemperatureModuleImpl(
    private val interactor: Interactor,
    private val useAutomaticTemperatureCoefficient: Boolean
) : TemperatureModule {

    companion object {
        /**
         * Raw readings above this value, 31768 up to the Short maximum of 32767, give a null
         * temperature instead of a calculated one.
         */
        private const val SENSOR_DISCONNECTED_THRESHOLD = 31767
    }

    private val temperatureCalculator = TemperatureCalculator()

    /**
     * With no replay or buffer, readings emitted while nothing collects are lost, and emit
     * suspends until current collectors take each value.
     */
    private val _tempStream: MutableSharedFlow<TemperatureData> = MutableSharedFlow()

    override fun temperatureStream(): Flow<TemperatureData> = _tempStream

    /**
     * Returns as soon as the collector is launched, so collection runs for the lifetime of the
     * given scope.
     */
    override suspend fun initialize(scope: CoroutineScope) {
        scope.launch {
            // Only messages from the current engine epoch onwards are handled
            val epoch = interactor.engine.currentEpoch
            interactor.engine.incomingMessageStream
                .whileStopNotSignaled(interactor.engine.onStopSignal)
                .filter { it.epoch >= epoch }
                .filter { it.message is TempDataMessage }
                .map { it.message as TempDataMessage }
                .collect { emitTempSamples(it.data) }
        }
    }

    private suspend fun emitTempSamples(packet: ModulePacket<TempModuleSample>) {
        // Taken once per packet, so every sample from the same packet carries the same timestamp.
        val timestamp = Clock.System.now().toEpochMilliseconds()
        packet.samples.forEach { sample ->
            if (useAutomaticTemperatureCoefficient) {
                // Runs before the conversions below, so this sample's temperatures already use a
                // coefficient updated from its own two readings.
                temperatureCalculator.updateTemperatureCoefficient(
                    v1 = sample.rawTemp1,
                    v2 = sample.rawTemp2
                )
            }
            val data = TemperatureData(
                timestamp = timestamp,
                t1 = calculateTemperature(sample.rawTemp1),
                t2 = calculateTemperature(sample.rawTemp2),
                voltageThermistor1 = sample.rawTemp1,
                voltageThermistor2 = sample.rawTemp2
            )
            _tempStream.emit(data)
        }
    }

    /**
     * For example, 31767 goes through the Steinhart calculation, while 31768 returns null.
     */
    private fun calculateTemperature(rawValue: Short): Float? =
        if (rawValue > SENSOR_DISCONNECTED_THRESHOLD) null
        else temperatureCalculator.calculateSteinhartEquation(rawValue)
}
