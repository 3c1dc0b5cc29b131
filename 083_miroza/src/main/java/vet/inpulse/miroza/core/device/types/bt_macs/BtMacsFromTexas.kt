/*
 * Holds the MAC prefix whose devices can only be INMONITOR_BASIC.
 */
package vet.inpulse.miroza.core.device.types.bt_macs

val texasBtMacs = arrayOf("00:81:F9")
