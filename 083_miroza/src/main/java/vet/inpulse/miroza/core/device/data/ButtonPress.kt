/*
 * Wraps a raw button bitmask; onOff is true when the ON_OFF bit is set, e.g. raw 3.
 */
package vet.inpulse.miroza.core.device.data

@JvmInline
value class ButtonPress internal constructor(val raw: Int) {
    val onOff: Boolean get() = raw and DeviceButton.ON_OFF.bit > 0
}
