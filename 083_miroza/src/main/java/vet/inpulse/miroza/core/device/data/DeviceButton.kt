/*
 * Button bit masks tested against ButtonPress.raw; ON_OFF is the lowest bit.
 */
package vet.inpulse.miroza.core.device.data

enum class DeviceButton(val bit: Int) {
    ON_OFF(1),
}
