/*
 * Registers the device picker view model with Koin as a factory, so each request builds a new
 * instance.
 */
package vet.inpulse.app.devicePicker

import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module
import vet.inpulse.app.devicePicker.viewModels.DevicePickerViewModel

fun devicePickerKoinModule(): Module {
	return module {
		factoryOf(::DevicePickerViewModel)
	}
}
