/*
 * Holds the mDNS port, the IPv4 and IPv6 multicast groups, and helpers that read a received
 * DnsMessage or build a query. getServerAddress picks an address for the responder, and
 * getDeviceInfo passes TXT key=value pairs to deviceInfoFromTxtData. The helpers keep no state, so
 * they can be called in any order.
 */
package vet.inpulse.miroza.core.mdns

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.random.Random
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.network.mdns.deviceInfoFromTxtData

object MdnsDefs {
    const val MDNS_PORT = 5353

    val MDNS_IPv4_IP: InetAddress = Inet4Address.getByName("224.0.0.251")
    val MDNS_IPv6_IP: InetAddress = Inet6Address.getByName("FF02::FB")

    /**
     * Only the answers section is searched, and the first SRV record's port wins; null means there
     * is no SRV record there.
     */
    private fun getServerPort(message: DnsMessage): Int? {
        val srvRecords = message.answers.filterIsInstance(SrvRecord::class.java)
        return if (srvRecords.isNotEmpty()) srvRecords.first().port.toInt() else null
    }

    /**
     * An A record from any section wins over AAAA records, and within a type the first one found
     * is used.
     */
    fun getServerAddress(address: InetAddress, message: DnsMessage): InetAddress? {
        val aRecords = message.allRecords.filterIsInstance(ARecord::class.java)
        if (aRecords.isNotEmpty()) return aRecords.first().address

        val aaaaRecords = message.allRecords.filterIsInstance(AAAARecord::class.java)
        if (aaaaRecords.isNotEmpty()) return aaaaRecords.first().address

        // Without address records, fall back to the sender unless it is a multicast address
        val isMulticast = when (address) {
            is Inet4Address -> address.isMulticastAddress
            is Inet6Address -> address.isMulticastAddress
            else -> true
        }

        // Address types other than IPv4 or IPv6 count as multicast, so they also yield null.
        if (!isMulticast) {
            return address
        }

        return null
    }

    private fun getTxtEntries(message: DnsMessage): Map<String, String> {
        val txtRecords =
            (message.answers.filterIsInstance(TxtRecord::class.java) +
                    message.additionalRecords.filterIsInstance(TxtRecord::class.java) +
                    message.authorities.filterIsInstance(TxtRecord::class.java))

        // On duplicate keys the later entry wins, so authorities override additional records,
        // which override answers.
        return txtRecords.flatMap { it.txtData }
            .map {
                // With limit = 2, later '=' signs stay in the value, so "a=b=c" gives a to b=c,
                // and an entry without '=' maps to itself.
                val tokens = it.split("=", limit = 2)
                tokens.first() to tokens.last()
            }.toMap()
    }

    fun getDeviceInfo(message: DnsMessage): DeviceInfo? {
        val txtData = getTxtEntries(message)
        return deviceInfoFromTxtData(txtData)
    }

    fun getDefaultQueryMessage(labels: List<String>, unicast: Boolean = false): DnsMessage {
        // The id is a random double below 1 times 32767, floored, so it falls in 0..32766 and fits
        // a Short.
        return DnsMessage(
            id = floor(Random.nextDouble().times(Short.MAX_VALUE)).roundToInt().toShort(),
            response = false,
            opcode = DnsOpcode.QUERY,
            authoritativeAnswer = false,
            truncated = false,
            recursionDesired = false,
            recursionAvailable = false,
            responseCode = DnsResponseCode.NO_ERROR,
            questions = listOf(
                DnsQuestion(
                    labels = labels,
                    qType = DnsRecordType.ALL,
                    qClass = DnsClass.IN,
                    unicast = unicast,
                )
            ),
            answers = listOf(),
            authorities = listOf(),
            additionalRecords = listOf()
        )
    }
}
