/*
 * Koin module registering one shared LocateDeviceEventBus singleton for injection.
 */
package vet.inpulse.app.devicePicker

import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

fun locateDeviceKoinModule() = module {
    singleOf(::LocateDeviceEventBus)
}
