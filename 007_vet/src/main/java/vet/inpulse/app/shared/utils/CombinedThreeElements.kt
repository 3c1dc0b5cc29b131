/*
 * Pairs the latest values of three flows in one holder, which is re-emitted whenever any of the
 * flows emits.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

@Suppress("UndocumentedPublicClass")
class CombinedThreeElements<T1, T2, T3>(val value1: T1, val value2: T2, val value3: T3) {

    companion object {
        /**
         * Through kotlinx combine, nothing is emitted until all three flows have produced a value.
         */
        fun <T1, T2, T3> combined(
            flow1: Flow<T1>,
            flow2: Flow<T2>,
            flow3: Flow<T3>
        ): Flow<CombinedThreeElements<T1, T2, T3>> = combine(
            flow1, flow2, flow3
        ) { flow1, flow2, flow3 -> CombinedThreeElements(flow1, flow2, flow3) }
    }
}
