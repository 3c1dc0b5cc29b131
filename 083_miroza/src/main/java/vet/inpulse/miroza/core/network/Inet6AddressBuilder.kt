/*
 * Builds an Inet6Address from raw bytes by casting InetAddress.getByAddress's result, so the bytes
 * must yield IPv6.
 */
package vet.inpulse.miroza.core.network

import java.net.Inet6Address

internal object Inet6AddressBuilder {
    fun getByAddress(address: ByteArray): Inet6Address =
        Inet6Address.getByAddress(address) as Inet6Address
}
