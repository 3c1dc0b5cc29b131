/*
 * Supplies the combine step with a new all-null array that has one slot per input flow.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import kotlinx.coroutines.flow.Flow

internal class CombineArrayFactory(private val flows: Array<Flow<Any?>>) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> = arrayOfNulls<Any>(flows.size)
}
