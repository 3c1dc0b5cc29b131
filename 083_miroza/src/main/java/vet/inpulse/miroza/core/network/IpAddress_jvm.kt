/*
 * Exposes the raw network-order bytes of IPv4 and IPv6 addresses under one shared property name.
 */
package vet.inpulse.miroza.core.network

import java.net.Inet4Address
import java.net.Inet6Address

val Inet4Address.addressBytes: ByteArray
    get() = this.address

val Inet6Address.addressBytes: ByteArray
    get() = this.address
