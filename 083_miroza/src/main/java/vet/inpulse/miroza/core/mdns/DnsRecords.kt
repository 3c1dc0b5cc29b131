/*
 * Converts DNS and mDNS messages between raw bytes and DnsMessage objects using okio buffers.
 * Decoding reads the header, then the question, answer, authority and additional sections in order
 * from one shared buffer. Compression pointers are resolved by rereading the original byte range,
 * and records of unhandled types are skipped. Encoding writes into the buffer held by a
 * DnsSerializationContext, whose label map records where each name suffix was written so later
 * names can point back to it. Offsets in both directions count from the start of the message,
 * which is bytes[offset] when decoding.
 */
package vet.inpulse.miroza.core.mdns

import java.net.Inet4Address
import java.net.Inet6Address
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.ByteString.Companion.encodeUtf8

/**
 * Each lookup scans the enum entries for a matching wire value and returns null when none matches;
 * the callers decide whether null throws or skips.
 */
fun Short.toDnsOpcode(): DnsOpcode? = DnsOpcode.entries.firstOrNull { it.value == this }

fun Short.toDnsResponseCode(): DnsResponseCode? = DnsResponseCode.entries.firstOrNull { it.value == this }

fun Short.toDnsRecordType(): DnsRecordType? = DnsRecordType.entries.firstOrNull { it.value == this }

fun Int.toDnsClass(): DnsClass? = DnsClass.entries.firstOrNull { it.value == this }

/**
 * Reads length-prefixed labels until a zero byte. A pointer switches reading to a fresh buffer
 * over the message, so the caller's src only advances past the two pointer bytes. Labels reached
 * through the pointer are appended to the same list.
 */
fun deserializeDomainName(src: BufferedSource, bytes: ByteArray, offset: Int, length: Int, labels: MutableList<String> = mutableListOf()): List<String> {
    var firstByte: Int
    var source = src
    val visitedPointers = mutableSetOf<Int>()
    while (true) {
        firstByte = source.readByte().toInt() and 0xFF

        if (firstByte == 0) {
            return labels
        }
        // The top two bits set (0xC0) mark a compression pointer; otherwise the byte is the label
        // length.
        val isPtr = firstByte and 0xC0
        if (isPtr == 0xC0) {
            //it's a pointer
            val secondByte = source.readByte().toInt() and 0xFF
            // The pointer offset is 14 bits. For example, C0 0C gives ((0x00) shl 8) or 0x0C = 12,
            // the first byte after the 12-byte header.
            val offsetInMessage = ((firstByte and 0x3F) shl 8) or secondByte
            // A pointer offset seen twice in one name would loop forever, so it raises
            // IllegalArgumentException instead.
            require(visitedPointers.add(offsetInMessage)) { "compression pointer loop at offset $offsetInMessage" }
            val buffer = Buffer()
            buffer.write(bytes, offset, length)
            buffer.skip(offsetInMessage.toLong())
            source = buffer
            continue
        }

        val labelSize = firstByte.toLong()
        val segment = source.readUtf8(labelSize)
        labels += segment
    }
}

/**
 * Decodes a name that starts at ptrOffset within the message and appends its labels to the given
 * list.
 */
fun deserializeDomainNamePointer(
    labels: MutableList<String>,
    bytes: ByteArray,
    offset: Int,
    length: Int,
    ptrOffset: Int
): List<String> {

    val buffer = Buffer()
    buffer.write(bytes, offset, length)
    buffer.skip(ptrOffset.toLong())

    return deserializeDomainName(buffer, bytes, offset, length, labels)
}

/**
 * Reads one resource record and leaves src positioned after its RDATA. It returns null for types
 * with no decoding here. An unknown class throws.
 */
fun deserializeDnsRecord(src: BufferedSource, bytes: ByteArray, offset: Int, length: Int): DnsRecord? {
    val labels = deserializeDomainName(src, bytes, offset, length)
    val name = labels.joinToString(".")
    val typeValue = src.readShort()
    val type = typeValue.toDnsRecordType()
    // Widening through UShort keeps a class such as 0x8001 as 32769 instead of a negative number.
    val dnsClassShort = src.readShort().toUShort().toInt()
    // In mDNS the top bit is the cache-flush flag, so it is masked off before the class lookup.
    val cacheFlush = (dnsClassShort and 0x8000) > 0
    val dc = dnsClassShort and 0x7FFF
    val recordClass = dc.toDnsClass() ?: throw IllegalArgumentException("not a valid dns class")
    val ttl = src.readInt()
    // RDLENGTH is unsigned, giving a range of 0 to 65535.
    val dataLength = src.readShort().toUShort().toLong()

    if (type == null) {
        // Skipping the RDATA keeps the stream aligned for the next record.
        src.skip(dataLength)
        return null
    }
    return when (type) {
        DnsRecordType.A -> {
            require(dataLength.toInt() == 4) { "must be size 4" }
            val address = src.readByteArray(4)
            ARecord(name, recordClass, ttl, Inet4Address.getByAddress(address) as Inet4Address)
        }
        DnsRecordType.NS -> {
            val nsdName = src.readUtf8(dataLength)
            NsRecord(name, recordClass, ttl, nsdName)
        }
        DnsRecordType.PTR -> {
            // The PTR target may use compression, so it goes through the name decoder instead of
            // reading dataLength bytes.
            val domainNames = deserializeDomainName(src, bytes, offset, length)
            val ptrDName = domainNames.joinToString(".")
            PtrRecord(name, recordClass, ttl, ptrDName)
        }
        DnsRecordType.CNAME -> {
            val cname = src.readUtf8(dataLength)
            CNameRecord(name, recordClass, ttl, cname)
        }
        DnsRecordType.TXT -> {
            val txtRecords = mutableListOf<String>()
            // read counts every RDATA byte consumed, including length bytes. For example, with
            // dataLength 7 and bytes 3 a b c 2 d e, the first string makes read 4, and the second
            // makes it 5 and then 7, which ends the loop. A zero length byte also ends it.
            var characterStringLength = src.readByte().toUByte().toLong()
            var read = 1L
            while (characterStringLength != 0L) {
                val txtRecord = src.readUtf8(characterStringLength)
                txtRecords += txtRecord
                read += characterStringLength
                if (read >= dataLength) {
                    break
                }
                characterStringLength = src.readByte().toUByte().toLong()
                read += 1L
            }
            TxtRecord(name, recordClass, ttl, txtRecords)
        }
        // SRV RDATA holds priority, weight and port as 16-bit fields, followed by a possibly
        // compressed target name.
        DnsRecordType.SRV -> {
            val priority = src.readShort()
            val weight = src.readShort()
            val port = src.readShort()
            val target = deserializeDomainName(src, bytes, offset, length).joinToString(".")
            SrvRecord(name, recordClass, ttl, priority, weight, port, target)
        }
        DnsRecordType.AAAA -> {
            require(dataLength.toInt() == 16) { "not a valid AAAA record size" }
            val address = src.readByteArray(16)
            AAAARecord(name, recordClass, ttl, Inet6Address.getByAddress(address) as Inet6Address)
        }
        else -> {
            src.skip(dataLength)
            null
        }
    }
}

fun deserializeDnsMessage(bytes: ByteArray, offset: Int, length: Int): DnsMessage {
    val buffer = Buffer()
    buffer.write(bytes, offset, length)
    val src = buffer
    //read 16 bits
    val id = src.readShort()

    //read 8 bits
    val flags1 = src.readByte().toInt() and 0xFF
    val flags2 = src.readByte().toInt() and 0xFF

    val qdCount = src.readShort()
    val anCount = src.readShort()
    val authCount = src.readShort()
    val addCount = src.readShort()
    // Bit 7 is QR, bits 3 to 6 are the opcode, and bits 2, 1 and 0 are AA, TC and RD. For example,
    // 0x84 decodes to a response with opcode 0 that is authoritative.
    val isResponse = flags1 and 0x80
    val opcode = ((flags1 and 0x78) shr 3).toShort().toDnsOpcode() ?: throw IllegalArgumentException("not a valid opcode")
    val isAuthoritative = (flags1 and 0x04) > 0
    val truncated = (flags1 and 0x02) > 0
    val recursionDesired = (flags1 and 0x01) > 0

    // flags 2
    val recursionAvailable = (flags2 and 0x80) > 0
    // The low nibble holds the response code, giving codes 0 to 15.
    val code = (flags2 and 0x0F).toShort().toDnsResponseCode() ?: throw IllegalArgumentException("not a valid opcode")

    // The sections must be read in wire order because they share the single src position.
    val questions = parseDnsQuestions(
        qdCount,
        src,
        bytes,
        offset,
        length
    )

    val answers = parseDnsRecords(
        anCount,
        src,
        bytes,
        offset,
        length
    )

    val authorities = parseDnsRecords(
        authCount,
        src,
        bytes,
        offset,
        length
    )
    val additional = parseDnsRecords(
        addCount,
        src,
        bytes,
        offset,
        length
    )

    return DnsMessage(
        id, isResponse != 0, opcode, isAuthoritative, truncated, recursionDesired, recursionAvailable, code,
        questions, answers, authorities, additional
    )
}

/**
 * The returned list can be shorter than count, because records of unhandled types are dropped.
 */
private fun parseDnsRecords(
    count: Short,
    src: BufferedSource,
    bytes: ByteArray,
    offset: Int,
    length: Int
): MutableList<DnsRecord> {
    val records = mutableListOf<DnsRecord>()
    repeat(count.toInt()) {
        deserializeDnsRecord(src, bytes, offset, length)?.also {
            records += it
        }
    }
    return records
}

/**
 * Unlike records, a question with an unknown type or class throws instead of being skipped.
 */
private fun parseDnsQuestions(
    qdCount: Short,
    src: BufferedSource,
    bytes: ByteArray,
    offset: Int,
    length: Int
): MutableList<DnsQuestion> {
    val questions = mutableListOf<DnsQuestion>()
    repeat(qdCount.toInt()) {
        val labels = deserializeDomainName(src, bytes, offset, length)
        val qType = src.readShort()
        val unicastAndQClass = src.readShort().toInt()
        // In mDNS the top bit of QCLASS requests a unicast response.
        val unicast = (unicastAndQClass and 0x8000) > 0
        val qClass = unicastAndQClass and 0x7FFF
        val question = DnsQuestion(
            labels,
            qType.toDnsRecordType()
                ?: throw IllegalArgumentException("QTYPE $qType is not a valid QTYPE"),
            qClass.toDnsClass()
                ?: throw IllegalArgumentException("QCLASS $qClass is not a valid QCLASS"),
            unicast
        )
        questions += question
    }
    return questions
}


private fun Buffer.serializeDnsQuestion(context: DnsSerializationContext, question: DnsQuestion) {
    writeDomain(context, question.labels)
    writeShort(question.qType.value.toInt())
    var unicastAndQClass = question.qClass.value
    if (question.unicast) {
        unicastAndQClass = unicastAndQClass or 0x8000
    }
    writeShort(unicastAndQClass)
}

/**
 * Writes the record name, type, class and TTL. RDATA is built in a separate buffer so that its
 * length can be written before it.
 */
private fun Buffer.serializeDnsRecord(context: DnsSerializationContext, record: DnsRecord) {
    val namePartsPointer = record.name.split(".")
    writeDomain(context, namePartsPointer)
    writeShort(record.type.value.toInt())
    writeShort(record.recordClass.value)
    writeInt(record.ttl)

    // Names inside rdata are offset by the main buffer's current size plus 2 for the RDLENGTH
    // field. This lets writeDomain record message-relative positions for them.
    context.baseOffset = size + 2
    val rdata = Buffer()
    when (record) {
        is CNameRecord -> {
            rdata.writeUtf8(record.cname)
        }

        is NsRecord -> {
            rdata.writeUtf8(record.nsdName)
        }

        is PtrRecord -> {
            val ptrDomainNameParts = record.ptrDomainName.split(".")
            rdata.writeDomain(context, ptrDomainNameParts)
        }

        is TxtRecord -> {
            record.txtData.forEach { text ->
                val encoded = text.encodeUtf8()
                rdata.writeByte(encoded.size)
                rdata.write(encoded)
            }
        }

        is ARecord -> {
            rdata.write(record.address.address)
        }

        is AAAARecord -> {
            rdata.write(record.address.address)
        }

        is SrvRecord -> {
            rdata.writeShort(record.priority.toInt())
            rdata.writeShort(record.weight.toInt())
            rdata.writeShort(record.port.toInt())
            rdata.writeDomain(context, record.target.split("."))
        }
    }
    // Resetting the offset means later names written straight into the main buffer use that
    // buffer's size alone.
    context.baseOffset = 0L

    writeShort(rdata.size.toInt())
    writeAll(rdata)
}

/**
 * Walks the name one suffix at a time. If a suffix was written before, it emits a two-byte pointer
 * and stops; otherwise it writes the first label and records where it was written. For example,
 * with "_tcp.local" already at 20, the labels _http, _tcp, local produce 5 "_http" followed by C0
 * 14.
 */
private fun Buffer.writeDomain(context: DnsSerializationContext, labels: List<String>) {
    val ls = labels.toMutableList()
    while (true) {
        val segment = ls.firstOrNull()
        if (segment != null) {
            val key = ls.joinToString(".")
            val foundLabel = context.labels[key]
            if (foundLabel != null) {
                // The pointer's high byte is always C0, so only the low byte carries the offset.
                // For this reason only offsets below 255 are ever recorded.
                writeByte(0xC0)
                writeByte(foundLabel.toInt())
                break
            }
            val str = segment.encodeUtf8()
            val offsetInThisBuffer = size
            val finalOffset = context.baseOffset + offsetInThisBuffer
            writeByte(str.size)
            write(str)
            if (finalOffset < 255L) {
                context.labels[key] = finalOffset
            }
            ls.removeFirstOrNull()
        } else {
            // The zero terminator is written only when no pointer ended the name.
            writeByte(0x00)
            break
        }
    }
}

/**
 * Builds the whole message in the context's buffer, then copies it to sink. The shared context
 * lets names in later sections point to earlier ones.
 */
fun serializeDnsMessage(message: DnsMessage, sink: BufferedSink) {
    val context = DnsSerializationContext()
    val buffer = context.buffer
    buffer.writeShort(message.id.toInt())
    var flags1 = 0
    // Packs the header flags the way they are decoded. For example, a response with opcode QUERY
    // and AA set gives 0x80 or 0x04 = 0x84.
    flags1 = flags1 or
            (if (message.response) 1 shl 7 else 0) or
            (message.opcode.value.toInt() shl 3) or
            (if (message.authoritativeAnswer) 1 shl 2 else 0) or
            (if (message.truncated) 1 shl 1 else 0) or
            (if (message.recursionDesired) 1 else 0)
    var flags2 = 0
    flags2 = flags2 or
            (if (message.recursionAvailable) 1 shl 7 else 0) or
            message.responseCode.value.toInt()
    buffer.writeByte(flags1)
    buffer.writeByte(flags2)


    // The section counts come from the list sizes and must precede the sections in this order.
    buffer.writeShort(message.questions.size)
    buffer.writeShort(message.answers.size)
    buffer.writeShort(message.authorities.size)
    buffer.writeShort(message.additionalRecords.size)
    message.questions.forEach {
        buffer.serializeDnsQuestion(context, it)
    }
    message.answers.forEach {
        buffer.serializeDnsRecord(context, it)
    }
    message.authorities.forEach {
        buffer.serializeDnsRecord(context, it)
    }
    message.additionalRecords.forEach {
        buffer.serializeDnsRecord(context, it)
    }
    sink.writeAll(buffer)
}
