/*
 * Discovers services on the local network over mDNS and returns them as a Result. A socket is
 * opened, then a child coroutine re-broadcasts the query every second while incoming messages are
 * collected, both inside one timeout scope. Each response that carries PTR, SRV, TXT and A
 * answers, and yields a server address, becomes an MdnsService. The socket is closed in finally,
 * and duplicates are removed before returning.
 */
package vet.inpulse.miroza.core.mdns

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface

class MdnsClient {
    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    suspend fun queryService(
        labels: List<String>,
        timeout: Duration,
        unicast: Boolean = false
    ): Result<List<MdnsService>> {
        logger.d { "querying mDNS services with label $labels" }

        val socket = MdnsSocket(0)
        val openResult = socket.open()
        // The only failure returned is an unopened socket; a query that finds nothing still
        // succeeds with an empty list.
        if (!openResult) {
            return Result.failure(IllegalStateException("could not open socket"))
        }

        val services = mutableListOf<MdnsService>()

        try {
            // The timeout cancels both the broadcast loop and the collection, and the null result
            // is discarded, so reaching the timeout is not an error.
            withTimeoutOrNull(timeout) {

                launch {
                    while (isActive) {
                        socket.broadcastMessage(
                            MdnsDefs.getDefaultQueryMessage(labels, unicast)
                        )
                        delay(1.seconds)
                    }
                }

                socket.receiveMessage().collect { (msg, from) ->
                    if (!msg.response) {
                        return@collect
                    }
                    // Matches by substring, not exact name: labels ["_http", "_tcp"] give
                    // "_http._tcp", which any answer name containing it satisfies.
                    if (!msg.answers.any { it.name.contains(labels.joinToString(".")) }) {
                        return@collect
                    }

                    // Only the first PTR, SRV and TXT answers are used, while every A answer adds
                    // an address.
                    val ptrRecord = msg.answers.filterIsInstance<PtrRecord>().firstOrNull()
                    val srvRecord = msg.answers.filterIsInstance<SrvRecord>().firstOrNull()
                    val txtRecord = msg.answers.filterIsInstance<TxtRecord>().firstOrNull()
                    val aRecord = msg.answers.filterIsInstance<ARecord>()
                    val serverAddress = MdnsDefs.getServerAddress(from.address, msg)

                    // A response lacking any of these parts is dropped without logging.
                    if (ptrRecord != null && srvRecord != null && txtRecord != null && aRecord.isNotEmpty()
                        && serverAddress != null
                    ) {
                        val txtData = txtRecord.txtData.associate {
                            // A TXT entry without "=" maps to null; for "a=b=c" the value is "b=c",
                            // not "c".
                            val splitIndex = it.split("=", limit = 2)
                            splitIndex.first() to if (splitIndex.size > 1) splitIndex.last() else null
                        }

                        MdnsService(
                            hostname = srvRecord.target,
                            ipv4Addresses = aRecord.map { it.address },
                            port = srvRecord.port.toInt() and 0xFFFF,
                            service = srvRecord.name.split("."),
                            txt = txtData
                        ).also {
                            logger.d { "found mDNS service: $it" }
                            services.add(it)
                        }


                    }
                }
            }
        } finally {
            socket.close()
        }

        // toSet drops repeats, as judged by MdnsService equality, since queries repeat each
        // second.
        return Result.success(services.toSet().toList())
    }
}
