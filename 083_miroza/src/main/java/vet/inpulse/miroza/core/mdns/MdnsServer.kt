package vet.inpulse.miroza.core.mdns

import java.net.SocketAddress
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface

/**
 * mDNS server implementation.
 *
 * **Usage**
 * ```kotlin
 * val mdns = MdnsServer()
 * val sh = mdns.addService(
 *  MdnsService(
 *   hostname = "myhost", /* results in myhost.local */
 *   ipv4Addresses = addresses, /* announced as A records */
 *   port = 5000, /* the port announced in the SRV record */
 *   service = listOf("_my", "_tcp", "local"), /* the service labels */
 *   txt = mapOf("hello" to "world")
 *  )
 * )
 * mdns.open(scope) // mdns needs a coroutine to start
 * // now the service is announced and findable on the network
 * mdns.removeService(sh) // to remove
 * mdns.close()
 * ```
 *
 * @param socketDispatcher The coroutine dispatcher for socket operations. It is recommended to use Dispatchers.IO
 */
class MdnsServer(private val socketDispatcher: CoroutineDispatcher = Dispatchers.IO) {

    private val logger: LoggerInterface = mirozaLogModule.getLogger(MdnsServer::class)

    private var nextId = 0
    private var job: Job? = null
    private val svcs: MutableMap<ServerHandle, MdnsService> = mutableMapOf()

    /**
     * The address the server is listening on
     *
     * null if the server has not been opened
     */
    var socketAddress: SocketAddress? = null
        private set

    /**
     * Open connection
     *
     * Starts listening for mDNS questions.
     *
     * @param scope the coroutine scope, usually the application scope, to launch the server
     *
     * @return true if the connection was successful, otherwise false.
     */
    fun open(scope: CoroutineScope): Boolean {
        // A second open while a job exists is refused without touching the running server.
        if (job != null) return false
        logger.d { "opening mdns server" }
        val sock = MdnsSocket(dispatcher = socketDispatcher)
        val r = sock.open()
        // On failure neither the address nor the job is set, so open may be tried again.
        if (r) {
            socketAddress = sock.localSocketAddress()
            job = handleQuestions(scope, sock)
        }
        return r
    }

    private fun handleQuestions(scope: CoroutineScope, sock: MdnsSocket): Job {
        return scope.launch {
            try {
                sock.receiveMessage().collect { msg ->
                    val questions = msg.message.questions
                    if (questions.isEmpty()) return@collect
                    val matchedSvcs = mutableListOf<Pair<MdnsService, DnsQuestion>>()
                    for (q in questions) {
                        val svcLabels = q.labels
                        // A service matches when its labels include every label of the question,
                        // in any order; a question with no labels therefore matches every service.
                        val matched = svcs.filter { svc -> svc.value.service.containsAll(svcLabels) }
                        matchedSvcs.addAll(matched.values.map { it to q })
                    }
                    if (matchedSvcs.isEmpty()) return@collect
                    val answers = generateAnswers(matchedSvcs)
                    if (answers.isEmpty()) return@collect
                    val outMsg = DnsMessage(
                        id = msg.message.id,
                        response = true,
                        opcode = DnsOpcode.QUERY,
                        authoritativeAnswer = true,
                        truncated = false,
                        recursionDesired = false,
                        recursionAvailable = false,
                        responseCode = DnsResponseCode.NO_ERROR,
                        questions = listOf(),
                        answers = answers,
                        authorities = listOf(),
                        additionalRecords = listOf()
                    )
                    // One question asking for unicast is enough to send the whole reply only to
                    // the sender instead of the multicast group.
                    val isUnicast = msg.message.questions.any { it.unicast }
                    if (isUnicast) sock.sendMessageTo(outMsg, msg.from)
                    else sock.broadcastMessage(outMsg)
                }
            } catch (t: Throwable) {
                sock.close()
                throw t
            }
        }
    }

    internal fun generateAnswers(matchedServices: List<Pair<MdnsService, DnsQuestion>>): List<DnsRecord> {
        val records = mutableListOf<DnsRecord>()
        // A service matched by several questions contributes records once per question, so the
        // reply can hold duplicates.
        for ((s, q) in matchedServices) {
            // Class ANY or type ALL returns every record of the service; otherwise only class IN
            // with PTR, SRV, TXT or A yields a record, and anything else yields none.
            val isAny = q.qClass == DnsClass.ANY
            val isIn = q.qClass == DnsClass.IN
            val isAll = q.qType == DnsRecordType.ALL
            if (isAny || isAll) {
                records.add(generatePtrRecord(s))
                records.add(generateSrvRecord(s))
                records.add(generateTxtRecord(s))
                records.addAll(generateARecords(s))
            } else if (isIn) {
                when (q.qType) {
                    DnsRecordType.PTR -> records.add(generatePtrRecord(s))
                    DnsRecordType.SRV -> records.add(generateSrvRecord(s))
                    DnsRecordType.TXT -> records.add(generateTxtRecord(s))
                    DnsRecordType.A -> records.addAll(generateARecords(s))
                    else -> { /* ignored */
                    }
                }
            }
        }
        return records
    }

    private fun buildFullDomainName(mdnsService: MdnsService): String {
        return buildString {
            append(mdnsService.hostname)
            // Produces hostname followed by each service label, e.g. "myhost" and ["_my", "_tcp",
            // "local"] give "myhost._my._tcp.local".
            for (l in mdnsService.service) {
                append(".")
                append(l)
            }
        }
    }

    private fun generatePtrRecord(mdnsService: MdnsService): PtrRecord {
        return PtrRecord(
            name = mdnsService.service.joinToString("."),
            recordClass = DnsClass.IN,
            ttl = 60,
            ptrDomainName = buildFullDomainName(mdnsService)
        )
    }

    private fun generateSrvRecord(mdnsService: MdnsService): SrvRecord {
        return SrvRecord(
            name = buildFullDomainName(mdnsService),
            recordClass = DnsClass.IN,
            ttl = 60,
            priority = 1,
            weight = 1,
            port = mdnsService.port.toShort(),
            target = mdnsService.hostname + ".local",
        )
    }

    private fun generateTxtRecord(mdnsService: MdnsService): TxtRecord {
        return TxtRecord(
            name = buildFullDomainName(mdnsService),
            recordClass = DnsClass.IN,
            ttl = 60,
            txtData = mdnsService.txt.map { e ->
                buildString {
                    append(e.key)
                    // A null value yields a bare key with no "=", e.g. "flag"; an empty string
                    // yields "flag=".
                    if (e.value != null) append("=").append(e.value)
                }
            }
        )
    }

    private fun generateARecords(mdnsService: MdnsService): List<ARecord> {
        // The A record name is the hostname plus ".local", independent of the service labels.
        val d = mdnsService.hostname + ".local"
        return mdnsService.ipv4Addresses.map { address ->
            ARecord(name = d, recordClass = DnsClass.IN, ttl = 60, address = address)
        }
    }

    /**
     * Close server
     */
    fun close() {
        // Only the job is cancelled here; the socket is closed by the job's catch block when
        // cancellation reaches it.
        socketAddress = null
        job?.cancel()
        job = null
    }

    /**
     * Add a service entry to the server
     *
     * @param record the description of the service to announce
     *
     * @return the handle used to remove the service again
     */
    fun addService(record: MdnsService): ServerHandle {
        // Handles come from a counter starting at 0, so each handle is distinct for this server
        // instance.
        val id = nextId++
        val h = ServerHandle(id)
        svcs[h] = record
        return h
    }

    /**
     * Remove service from server
     *
     * @param handle the handle of the service to remove
     */
    fun removeService(handle: ServerHandle) {
        // Removing an unknown or already removed handle does nothing.
        svcs.remove(handle)
    }
}
