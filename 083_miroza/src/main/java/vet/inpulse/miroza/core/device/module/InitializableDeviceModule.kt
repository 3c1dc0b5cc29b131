package vet.inpulse.miroza.core.device.module

import kotlinx.coroutines.CoroutineScope

/**
 * Interface for device modules that need to be initialized.
 */
interface InitializableDeviceModule : DeviceModule {
    /**
     * The scope is passed in so work started here is tied to it.
     */
    suspend fun initialize(scope: CoroutineScope)
}
