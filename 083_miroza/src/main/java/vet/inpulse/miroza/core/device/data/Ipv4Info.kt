/*
 * Holds an IPv4 address together with its netmask and gateway.
 */
package vet.inpulse.miroza.core.device.data

import java.net.Inet4Address

data class Ipv4Info(
    val ipv4: Inet4Address,
    val netmask: Inet4Address,
    val gateway: Inet4Address
)
