/*
 * Lists the MAC address prefix that the provider maps to HOLTER_V1.
 */
package vet.inpulse.miroza.core.device.types.bt_macs

val analogBtMacs = arrayOf("00:18:80")
