/*
 * Passes every value unchanged to the wrapped collector for onChangeOrgTransform.
 */
package vet.inpulse.core.client.database.application.impl

import kotlinx.coroutines.flow.FlowCollector

internal class OnChangeOrgCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit(value)
    }

}
