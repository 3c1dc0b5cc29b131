/*
 * Maps any String to the ScreenModelStore object, ignoring the argument.
 */
package vet.inpulse.app.deviceConfig.screens

import cafe.adriel.voyager.core.model.ScreenModelStore

val DeviceConfigHomeScreenStoreKey = { it: String -> ScreenModelStore }
