/*
 * Adds helpers that build a Uuid from two longs or from a string, and that read back its high and
 * low 64-bit halves.
 */
@file:JvmName("UUIDKt")

package vet.inpulse.shared.models

import kotlin.uuid.Uuid

fun Uuid.Companion.fromBits(msb: Long, lsb: Long) = fromLongs(msb, lsb)

/**
 * Any parse failure is rethrown as IllegalArgumentException with the input text.
 */
fun Uuid.Companion.fromString(stringUuid: String): Uuid {
    try {
        return Uuid.parse(stringUuid)
    } catch (ex: Exception) {
        throw IllegalArgumentException("Failed to parse $stringUuid to UUID", ex)
    }
}

val Uuid.msb: Long
    get() = toLongs { mostSignificantBits, _ -> mostSignificantBits }

val Uuid.lsb: Long
    get() = toLongs { _, leastSignificantBits -> leastSignificantBits }
