package vet.inpulse.miroza.core.device.module.impl

import kotlinx.atomicfu.AtomicBoolean

/**
 * Predicate to skip processing if a chunk error has already occurred.
 */
internal class NoChunkErrorPredicate(
    private val errorDelegate: AtomicBoolean
) {
    /**
     * The chunk result is ignored. Once any error is flagged, every later result is rejected.
     */
    operator fun invoke(chunkResult: Pair<Int, Boolean>): Boolean =
        !errorDelegate.value
}
