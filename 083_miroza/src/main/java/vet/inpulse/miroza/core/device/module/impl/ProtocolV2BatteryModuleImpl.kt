/*
 * Tracks a device's battery state for the BatteryModule interface by listening to engine messages
 * and sending protocol requests through an Interactor. initialize launches a coroutine that first
 * requests a reading, then copies each BatteryInfoMessage from the current engine epoch into a
 * state flow that batteryStream exposes. getBatteryInfo and getRawBatteryInfo are separate
 * one-shot request and response calls that leave that state untouched. Until a message arrives,
 * observers see BatteryInfo.Unknown.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage
import vet.inpulse.miroza.core.protocol.message.GetBatteryInfo
import vet.inpulse.miroza.core.protocol.message.GetRawBatteryInfo
import vet.inpulse.miroza.core.protocol.message.RawBatteryInfo

internal class ProtocolV2BatteryModuleImpl(
    private val interactor: Interactor
) : BatteryModule {
    /**
     * Holds the latest reading; as a StateFlow it gives new collectors only the newest value, and
     * being internal it can be set from elsewhere in the module.
     */
    internal val _batteryInfo: MutableStateFlow<BatteryInfo> = MutableStateFlow(
        BatteryInfo.Unknown
    )

    override suspend fun initialize(scope: CoroutineScope) {
        // Runs in the caller's scope, so cancelling that scope ends the subscription; initialize
        // returns as soon as the coroutine is launched.
        scope.launch {
            // Only messages from the engine epoch current at launch are taken
            val epoch = interactor.engine.currentEpoch
            // The filter keeps only battery messages from the captured epoch, so the cast in the
            // following map cannot fail.
            interactor
                .engine
                .incomingMessageStream
                .whileStopNotSignaled(interactor.engine.onStopSignal)
                .filter { it.epoch == epoch && it.message is BatteryInfoMessage }
                .map { it.message as BatteryInfoMessage }
                .onStart {
                    // Runs once before collection begins and suspends until this request
                    // completes; the Result it returns is not used here.
                    interactor.sendAndWaitForResponse(
                        message = GetBatteryInfo,
                        predicate = { it is BatteryInfoMessage },
                        1L,
                        1000L
                    ).map { it.message as BatteryInfoMessage }
                }.collect { it ->
                    _batteryInfo.value = it.info
                }
        }
    }

    override fun batteryStream(): Flow<BatteryInfo> = _batteryInfo

    /**
     * Result.map only transforms success values, so a failed request comes back as a failed
     * Result.
     */
    override suspend fun getBatteryInfo(): Result<BatteryInfo> =
        interactor.sendAndWaitForResponse(
            message = GetBatteryInfo,
            predicate = { it is BatteryInfoMessage },
            1L,
            1000L
        ).map { it.message as BatteryInfoMessage }
            .map { it.info }

    /**
     * Hands back the fuel gauge register values exactly as carried in the RawBatteryInfo reply.
     */
    override suspend fun getRawBatteryInfo(): Result<ShortArray> =
        interactor.sendAndWaitForResponse(
            message = GetRawBatteryInfo,
            predicate = { it is RawBatteryInfo },
            1L,
            1000L
        ).map { it.message as RawBatteryInfo }
            .map { it.fuelGaugeRegisters }
}
