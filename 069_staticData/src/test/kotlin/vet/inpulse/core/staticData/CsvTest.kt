/*
 * Tests extractCsvAsList: rows become items through the mapping lambda, the header line and a
 * trailing newline add none, and the source is closed when the mapping throws.
 */
package vet.inpulse.core.staticData

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import okio.Buffer
import okio.ForwardingSource
import okio.buffer

class CsvTest {
    private data class Breed(val id: Int, val name: String)

    @Test
    fun `csv rows become items, header skipped`() {
        val csv = "id,name\n1,Beagle\n2,Boxer\n"
        val breeds = extractCsvAsList(Buffer().writeUtf8(csv)) { Breed(it[0].toInt(), it[1]) }
        assertEquals(listOf(Breed(1, "Beagle"), Breed(2, "Boxer")), breeds)

        // Without a header every line is data; the delimiter is configurable.
        val rows = extractCsvAsList(Buffer().writeUtf8("1;a\n2;b"), delimiter = ";", firstLineAsHeader = false) { it }
        assertEquals(listOf(listOf("1", "a"), listOf("2", "b")), rows)
    }

    @Test
    fun `the source is closed even when a row fails to convert`() {
        var closed = false
        // The wrapper only records close; buffer() closes it when the buffered source is closed.
        val source = object : ForwardingSource(Buffer().writeUtf8("id\nx\n")) {
            override fun close() {
                closed = true
                super.close()
            }
        }.buffer()
        // The NumberFormatException from "x" reaches the caller unchanged, not wrapped.
        assertFailsWith<NumberFormatException> { extractCsvAsList(source) { it[0].toInt() } }
        assertEquals(true, closed)
    }
}
