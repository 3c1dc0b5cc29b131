/*
 * Builds an Inet4Address from raw bytes by casting the JDK's InetAddress.getByAddress result.
 */
package vet.inpulse.miroza.core.network

import java.net.Inet4Address

internal object Inet4AddressBuilder {
    fun getByAddress(address: ByteArray): Inet4Address =
        Inet4Address.getByAddress(address) as Inet4Address
}
