/*
 * Tests the shared utilities: Uuid string serialization and bit swapping, reference-day time
 * arithmetic, and periods between dates. It also covers locale date formatting, accent- and
 * case-insensitive search, and decimal formatting. Tests that depend on calendar days run inside
 * withUtc, so day boundaries match the expected millisecond values.
 */
package vet.inpulse.shared.utils

import java.util.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.uuid.Uuid
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import vet.inpulse.shared.cloud.defaultCloudConfiguration
import vet.inpulse.shared.models.BR
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.models.fromBits
import vet.inpulse.shared.models.fromLanguageTag
import vet.inpulse.shared.models.lsb
import vet.inpulse.shared.models.msb

class SharedUtilsTest {
    /**
     * id goes through UuidAsStringSerializer explicitly and extra through the default Uuid
     * serializer. The expected JSON shows both as the same hyphenated string.
     */
    @Serializable
    private data class Record(@Serializable(with = UuidAsStringSerializer::class) val id: Uuid, val extra: Uuid)

    @Test
    fun `uuid travels as a string and its bits round trip`() {
        val json = Json { defaultCloudConfiguration() }
        val id = Uuid.parse("123e4567-e89b-12d3-a456-426614174000")
        /**
         * Passing lsb as the first argument swaps the halves. The high bits 123e4567e89b12d3 and
         * the low bits a456426614174000 trade places, which gives the extra value in the expected
         * JSON.
         */
        val record = Record(id, Uuid.fromBits(id.lsb, id.msb))
        val text = json.encodeToString(record)
        assertEquals("""{"id":"123e4567-e89b-12d3-a456-426614174000","extra":"a4564266-1417-4000-123e-4567e89b12d3"}""", text)
        assertEquals(record, json.decodeFromString<Record>(text))
        /**
         * The malformed id reaches UuidAsStringSerializer, which turns the parse error into a
         * SerializationException.
         */
        assertFailsWith<SerializationException> { json.decodeFromString<Record>("""{"id":"not-a-uuid","extra":"$id"}""") }
    }

    @Test
    fun `time of day is moved to the day of the reference, within twelve hours`() = withUtc {
        val hour = 3_600_000L
        val reference = 19_724 * msInDay + 1 * hour // 2024-01-02 01:00
        // 23:00 on another day lands on the day before the reference, 22 hours later would be too far.
        assertEquals(19_723 * msInDay + 23 * hour, getTimeBasedOnReference(reference, 10 * msInDay + 23 * hour))
        // A time of day with no date part is placed on the reference's own day, four hours after
        // the reference.
        assertEquals(19_724 * msInDay + 5 * hour, getTimeBasedOnReference(reference, 5 * hour))
        // From zero, 365 days make one year, the next 31 and 28 days make two months, and 3 days
        // remain.
        assertEquals(YearMonthDay(1, 2, 3), getPeriodBetween(0, (365 + 31 + 28 + 3) * msInDay))
    }

    @Test
    fun `ultra short dates keep two year digits`() = withUtc {
        val date = 19_724 * msInDay
        assertEquals("02/01/2024", date.formatAsDate(Locale.BR, kotlinx.datetime.TimeZone.UTC, DateTimeFormatStyle.SHORT))
        // SHORT keeps a four-digit year and ULTRA_SHORT cuts it to two; the day/month order
        // follows the BR locale.
        assertEquals("02/01/24", date.formatAsDate(Locale.BR, kotlinx.datetime.TimeZone.UTC, DateTimeFormatStyle.ULTRA_SHORT))
        assertEquals("pt-BR", Locale.fromLanguageTag("pt-BR").toLanguageTag())
    }

    @Test
    fun `normalized search ignores accents and case`() {
        // normalize removes combining accents and lowercases, so "Ação" matches plain ASCII
        // "acao".
        assertEquals("acao", "Ação".normalize())
        assertEquals(true, listOf("Coração", "Fígado").containsNormalized("figa"))
        // The range is inclusive and indexes the original text. Indices 2 to 4 of "Coração" hold
        // r, a and ç, which match "RAC" once case and accents are ignored.
        assertEquals(listOf(2..4), "Coração".segmentText("RAC"))
        // toString(2) keeps two decimals, so -1.234 becomes "-1.23".
        assertEquals("-1.23", (-1.234).toString(2))
    }

    /**
     * Sets the JVM default zone to UTC for the block and restores the previous zone in finally,
     * even when an assertion fails. This keeps other tests from seeing the change.
     */
    private fun withUtc(block: () -> Unit) {
        val previous = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            block()
        } finally {
            TimeZone.setDefault(previous)
        }
    }
}
