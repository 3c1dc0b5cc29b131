/*
 * Contract for an initializable battery module that gives a stream of battery info and one-shot
 * queries.
 */
package vet.inpulse.miroza.core.device.module

import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.device.data.BatteryInfo

interface BatteryModule : InitializableDeviceModule {
    fun batteryStream(): Flow<BatteryInfo>

    suspend fun getBatteryInfo(): Result<BatteryInfo>

    /**
     * The default always fails, so raw values come only from implementations that override it.
     */
    suspend fun getRawBatteryInfo(): Result<ShortArray> = Result.failure(IllegalStateException("Not implemented"))
}
