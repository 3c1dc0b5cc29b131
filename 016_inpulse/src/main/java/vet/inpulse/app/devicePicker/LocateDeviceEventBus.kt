/*
 * Event bus specialised to LocateDeviceAppEvent, built on DefaultAppEventBus.
 */
package vet.inpulse.app.devicePicker

import vet.inpulse.app.shared.utils.DefaultAppEventBus

class LocateDeviceEventBus : DefaultAppEventBus<LocateDeviceAppEvent>()
