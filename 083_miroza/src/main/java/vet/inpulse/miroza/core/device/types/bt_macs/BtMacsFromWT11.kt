/*
 * Holds two MAC prefix lists that the provider maps to different device-type sets.
 */
package vet.inpulse.miroza.core.device.types.bt_macs

val originalBluegigaBtMacs = arrayOf("00:07:80", "88:6B:0F")

val siliconLabsWt11BtMacs = arrayOf("0C:43:14", "68:0A:E2", "CC:CC:CC")
