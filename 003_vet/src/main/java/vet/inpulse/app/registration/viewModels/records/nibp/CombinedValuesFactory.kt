/*
 * Supplies a new array of nulls with one slot per source flow, used as the starting value array
 * when the flows are combined.
 */
package vet.inpulse.app.registration.viewModels.records.nibp

import kotlinx.coroutines.flow.Flow

class CombinedValuesFactory(private val flows: Array<Flow<*>>) :
    () -> Array<Any?> {
    override fun invoke(): Array<Any?> = arrayOfNulls<Any?>(flows.size)
}
