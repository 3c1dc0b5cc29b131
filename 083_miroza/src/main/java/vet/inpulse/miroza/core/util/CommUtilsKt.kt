@file:JvmName("CommUtilsKt")

package vet.inpulse.miroza.core.util

import kotlin.Result
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import vet.inpulse.shared.utils.isSuccessAndTrue

/**
 * Check if the string contains any of the elements in the list
 *
 * @param list list to check
 * @param ignoreCase whether to ignore case
 * @return true if the string contains any of the elements in the list
 */
fun String.contains(list: List<String>, ignoreCase: Boolean = false): Boolean{
    return list.any { this.contains(it, ignoreCase) }
}

/**
 * Repeat the action while it returns a failure or false, at most maxRetries times
 *
 * @param maxRetries maximum number of retries
 * @param action action to be performed
 * @throws Exception if the action throws an exception
 * @return true if the action was performed successfully
 */
suspend fun repeatUntilSuccess(maxRetries: Int, action: suspend (retry: Int) -> Result<Boolean>): Boolean {
    var lastResult: Result<Boolean>? = null
    var success = false
    // With maxRetries of zero or less the action never runs and the result is false.
    for (retry in 0 until maxRetries) {
        lastResult = action(retry)
        // A failed Result and a successful false are both retried; only a successful true stops
        // the loop.
        if (lastResult.isSuccessAndTrue()) {
            success = true
            break
        }
    }
    return success
}

/**
 * Detects gaps in the incoming data stream based on the next sample ID
 * Assuming the latest sample ID is also the next expected sample ID in the stream
 *
 * @return a flow that emits a gap for every jump in the sample IDs
 */
fun Flow<Int>.detectGap(): Flow<AcquisitionSampleGap> = flow {
    // Starts as null so the first sample only seeds the comparison and never yields a gap.
    val previousSample = atomic<Int?>(null)

    this@detectGap.collect { currentSample ->
        val last = previousSample.getAndSet(currentSample)
        if (last != null) {
            // Going from 5 to 9 loses 3 IDs (6, 7, 8). A repeated or smaller ID gives zero or less
            // and is not reported, and the next comparison starts from that ID.
            val samplesLost = currentSample - last - 1
            if (samplesLost > 0) {
                emit(AcquisitionSampleGap(currentSample, samplesLost))
            }
        }
    }
}
