/*
 * Keeps a battery state that callers read as a flow, refreshed by a polling loop that initialize
 * starts in the scope it is given. Each poll calls getBatteryInfo, which sends temperature,
 * duration and charge requests at the same time and merges their replies into one
 * BatteryInfo.Normal. Only successful reads are published, so the flow keeps its last value when a
 * request fails.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.coroutineContext
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.BatteryCharge
import vet.inpulse.miroza.core.protocol.message.BatteryDuration
import vet.inpulse.miroza.core.protocol.message.BatteryTemperature
import kotlinx.coroutines.flow.MutableStateFlow as StateFlowMutable

class InCardioBatteryModuleImpl(
    internal val interactor: Interactor,
    private val requestPeriodInMs: Long = 3000L
) : BatteryModule {

    companion object {
        const val TAG = "InCardioBatteryModule"
    }

    /**
     * Holds BatteryInfo.Unknown until the first successful poll; as a state flow it replays only
     * the latest value to new collectors.
     */
    private val _batteryStream: StateFlowMutable<BatteryInfo> = MutableStateFlow(BatteryInfo.Unknown)

    override suspend fun initialize(scope: CoroutineScope) {
        // Poll the battery state periodically; failed reads leave the last value in place
        scope.launch {
            while (isActive) {
                getBatteryInfo().onSuccess {
                    _batteryStream.emit(it)
                }
                delay(requestPeriodInMs)
            }
        }
    }

    override fun batteryStream(): Flow<BatteryInfo> = _batteryStream

    /**
     * If the duration or charge read fails, getOrThrow throws inside runCatching and the whole
     * call returns a failure.
     */
    override suspend fun getBatteryInfo(): Result<BatteryInfo> = withContext(coroutineContext) {
            runCatching {
                val tempFut = async { readTemperature() }
                val durationFut= async { readDuration() }
                val chargeFut = async { readCharge() }
                val durationInMinutes = durationFut.await().getOrThrow().duration
                val charge =  chargeFut.await().getOrThrow().charge
                // Temperature is optional; a failed read yields null instead of failing the whole request
                val temperature = tempFut.await().getOrNull()
                    ?.tempKelvinTimes10
                // A negative duration is read as charging, so -5 gives true while 0 or 120 give
                // false.
                val chargingStatus = durationInMinutes<0
                BatteryInfo.Normal(durationInMinutes,charge,temperature,chargingStatus)
            }
    }

    /**
     * Adds nothing of its own and returns whatever the BatteryModule default returns.
     */
    override suspend fun getRawBatteryInfo(): Result<ShortArray> {
        return super.getRawBatteryInfo()
    }

    /**
     * Each read builds a new request object bound to this module and invokes it at once.
     */
    private suspend fun readTemperature(): Result<BatteryTemperature> {
        return BatteryTemperatureRequest(this)()
    }

    private suspend fun readDuration(): Result<BatteryDuration> {
        return BatteryDurationRequest(this)()
    }

    private suspend fun readCharge(): Result<BatteryCharge> {
        return BatteryChargeRequest(this)()
    }

}
