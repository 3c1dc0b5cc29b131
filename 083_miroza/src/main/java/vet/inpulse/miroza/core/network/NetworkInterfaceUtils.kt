/*
 * Finds network interfaces usable for IPv4 multicast and picks one IPv4 address from each.
 * getValidIPv4Interfaces builds the list, and getIPv4Addresses, an extension on that list, turns
 * it into addresses.
 */
package vet.inpulse.miroza.core.network

import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkInterfaceUtils {
    /**
     * Keeps interfaces that are up, support multicast and carry at least one IPv4 address; these
     * NetworkInterface queries can throw SocketException.
     */
    fun getValidIPv4Interfaces(): List<NetworkInterface> =
        NetworkInterface.getNetworkInterfaces()
            .toList()
            .filter {
                with(it) {
                    // All three properties are queried before being combined
                    val supportsMulticast = supportsMulticast()
                    val isUp = isUp
                    val hasIpv4Address = inetAddresses.toList()
                        .any { addr -> addr is Inet4Address }
                    supportsMulticast && isUp && hasIpv4Address
                }
            }

    /**
     * Takes only the first IPv4 address of each interface and drops interfaces without one, so
     * three interfaces may yield two addresses.
     */
    fun List<NetworkInterface>.getIPv4Addresses(): List<Inet4Address> =
        this.mapNotNull { networkInterface ->
            networkInterface.inetAddresses.toList()
                .firstOrNull { addrIF -> addrIF is Inet4Address }
        }.filterIsInstance<Inet4Address>()
}
