/*
 * A function object that returns the ScreenModelStore object whatever key it gets.
 */
package vet.inpulse.app.deviceConfig.screens

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object WifiDeviceConfigScreenContentRememberScreenModel: (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore {
        // Every key yields the same store.
        return ScreenModelStore
    }
}
