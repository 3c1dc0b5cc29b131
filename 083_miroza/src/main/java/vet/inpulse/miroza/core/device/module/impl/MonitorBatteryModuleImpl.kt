/*
 * Keeps the device's latest battery reading. initialize launches a coroutine that reads engine
 * messages until the stop signal, keeps only battery messages from the starting epoch onward, and
 * pushes their info into one state flow. Both the stream and the one-shot getter read that flow.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage

class MonitorBatteryModuleImpl(
    private val interactor: Interactor,
) : BatteryModule {

    /**
     * Starts as BatteryInfo.Unknown, so getBatteryInfo returns success with Unknown until the
     * first message arrives. Being a StateFlow, it does not re-emit a value equal to the current
     * one.
     */
    internal val _batteryStream = MutableStateFlow<BatteryInfo>(BatteryInfo.Unknown)

    override fun batteryStream(): Flow<BatteryInfo> = _batteryStream

    override suspend fun getBatteryInfo(): Result<BatteryInfo> = Result.success(_batteryStream.value)

    override suspend fun initialize(scope: CoroutineScope) {
        // initialize returns as soon as the coroutine is launched. Collection runs in the caller's
        // scope until the stop signal or until the scope is cancelled.
        scope.launch {
            // Messages from epochs older than the one at start are ignored
            val epoch = interactor.engine.currentEpoch
            interactor
                .engine
                .let { it.incomingMessageStream.whileStopNotSignaled(it.onStopSignal) }
                .filter { it.epoch >= epoch }
                .filter { it.message is BatteryInfoMessage }
                .map { it.message as BatteryInfoMessage }
                .collect {
                    _batteryStream.emit(it.info)
                }
        }
    }

}
