/*
 * Records whether locating runs and which of USB, Bluetooth and Wi-Fi are on.
 */
package vet.inpulse.app.devicePicker.data

data class LocatorStatus(
	val locating: Boolean,
	val usbOn: Boolean,
	val btOn: Boolean,
	val wifiOn: Boolean
) {
	companion object {
		/**
		 * Gives the all-false state.
		 */
		fun off() = LocatorStatus(
			locating = false,
			usbOn = false,
			btOn = false,
			wifiOn = false
		)
	}
}
