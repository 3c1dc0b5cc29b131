/*
 * Runs a suspending action on each combined snapshot of several flows, with overloads for two to
 * seven flows and for ten. Each overload builds a combine whose transform calls block and yields
 * Unit, then drives it with the terminal collect(). The caller's coroutine therefore stays
 * suspended for the whole subscription, and cancelling it stops every upstream flow. Up to five
 * flows map onto the typed combine overloads; beyond that the values arrive as an array and are
 * cast back by position.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

/*
 * Combines the given flows like [combine] and hands every combined emission to [block], suspending
 * until all flows complete. Each call of block sees the latest value of every flow; nothing runs
 * until each flow has emitted at least once.
 */

suspend fun <T1, T2> combineAndCollect(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    block: suspend (T1, T2) -> Unit,
) {
    // block runs inside combine's transform, so the next snapshot is not handled until the
    // previous call returns. An exception thrown by block cancels the upstream flows and is
    // rethrown to the caller here.
    combine(flow1, flow2) { v1, v2 -> block(v1, v2) }.collect()
}

suspend fun <T1, T2, T3> combineAndCollect(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    block: suspend (T1, T2, T3) -> Unit,
) {
    combine(flow1, flow2, flow3) { v1, v2, v3 -> block(v1, v2, v3) }.collect()
}

suspend fun <T1, T2, T3, T4> combineAndCollect(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    flow4: Flow<T4>,
    block: suspend (T1, T2, T3, T4) -> Unit,
) {
    combine(flow1, flow2, flow3, flow4) { v1, v2, v3, v4 -> block(v1, v2, v3, v4) }.collect()
}

suspend fun <T1, T2, T3, T4, T5> combineAndCollect(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    flow4: Flow<T4>,
    flow5: Flow<T5>,
    block: suspend (T1, T2, T3, T4, T5) -> Unit,
) {
    combine(flow1, flow2, flow3, flow4, flow5) { v1, v2, v3, v4, v5 -> block(v1, v2, v3, v4, v5) }.collect()
}

@Suppress("UNCHECKED_CAST")
suspend fun <T1, T2, T3, T4, T5, T6> combineAndCollect(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    flow4: Flow<T4>,
    flow5: Flow<T5>,
    flow6: Flow<T6>,
    block: suspend (T1, T2, T3, T4, T5, T6) -> Unit,
) {
    // With more than five flows, combine takes them as a vararg and hands the transform an array
    // in argument order. Each unchecked cast holds because values[i] always comes from flow i+1.
    combine(flow1, flow2, flow3, flow4, flow5, flow6) { values -> block(values[0] as T1, values[1] as T2, values[2] as T3, values[3] as T4, values[4] as T5, values[5] as T6) }.collect()
}

@Suppress("UNCHECKED_CAST")
suspend fun <T1, T2, T3, T4, T5, T6, T7> combineAndCollect(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    flow4: Flow<T4>,
    flow5: Flow<T5>,
    flow6: Flow<T6>,
    flow7: Flow<T7>,
    block: suspend (T1, T2, T3, T4, T5, T6, T7) -> Unit,
) {
    combine(flow1, flow2, flow3, flow4, flow5, flow6, flow7) { values -> block(values[0] as T1, values[1] as T2, values[2] as T3, values[3] as T4, values[4] as T5, values[5] as T6, values[6] as T7) }.collect()
}

/**
 * This uses the same positional mapping as the six-flow version, with indexes 0 to 9 matching
 * flow1 to flow10.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> combineAndCollect(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    flow4: Flow<T4>,
    flow5: Flow<T5>,
    flow6: Flow<T6>,
    flow7: Flow<T7>,
    flow8: Flow<T8>,
    flow9: Flow<T9>,
    flow10: Flow<T10>,
    block: suspend (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10) -> Unit,
) {
    combine(flow1, flow2, flow3, flow4, flow5, flow6, flow7, flow8, flow9, flow10) { values -> block(values[0] as T1, values[1] as T2, values[2] as T3, values[3] as T4, values[4] as T5, values[5] as T6, values[6] as T7, values[7] as T8, values[8] as T9, values[9] as T10) }.collect()
}
