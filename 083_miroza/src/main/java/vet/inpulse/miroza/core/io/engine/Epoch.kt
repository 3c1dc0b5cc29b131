/*
 * Wraps a Long epoch counter as an inline value type that orders by its number.
 */
package vet.inpulse.miroza.core.io.engine

@JvmInline
value class Epoch(val value: Long) {
    operator fun compareTo(other: Epoch): Int = value.compareTo(other.value)
}
