package vet.inpulse.sigproc.detector.internal

import vet.inpulse.sigproc.ecg.MarkerType

// ---------------------------------------------------------------------------
// Bitmask helpers
// ---------------------------------------------------------------------------

/**
 * Convert a set of [MarkerType] to a bitmask integer.
 */
internal fun Set<MarkerType>.toBitmask(): Int =
    fold(0) { acc, m -> acc or (1 shl m.ordinal) }

/**
 * Test bit for a given [MarkerType].
 */
internal fun hasMarker(flags: Int, type: MarkerType): Boolean =
    (flags and (1 shl type.ordinal)) != 0
