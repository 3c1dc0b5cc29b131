/*
 * Maps any key to the ScreenModelStore object and ignores the key.
 */
package vet.inpulse.app.deviceConfig.screens

import cafe.adriel.voyager.core.model.ScreenModelStore

object NibpCalibrationScreenContentScreenModel : (String) -> ScreenModelStore {
    override fun invoke(key: String) = ScreenModelStore
}
