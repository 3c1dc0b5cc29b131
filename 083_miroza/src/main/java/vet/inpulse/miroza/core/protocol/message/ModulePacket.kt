/*
 * Bundles a list of samples, the first of which has sampleIdOfFirst, with optional extra data
 * keyed by type.
 */
package vet.inpulse.miroza.core.protocol.message

/**
 * optionalData defaults to null when no map is passed.
 */
data class ModulePacket<T>(
    val sampleIdOfFirst: Int,
    val samples: List<T>,
    val optionalData: Map<OptionalDataType, OptionalData>? = null
)
