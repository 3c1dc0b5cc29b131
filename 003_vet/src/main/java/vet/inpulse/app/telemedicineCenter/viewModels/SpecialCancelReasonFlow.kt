/*
 * Turns an untyped upstream into a flow of parsed cancel reasons. Collecting it wraps the caller's
 * collector in SpecialCancelReasonFlowCollector, which does the casting and parsing.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

internal class SpecialCancelReasonFlow constructor(upstream: Flow<Any?>) : Flow<TelemedicineReportRequestCancelReason?> {

    private val upstream = upstream

    override suspend fun collect(collector: FlowCollector<TelemedicineReportRequestCancelReason?>) {
        // Every collect builds a fresh wrapper, so separate collectors share no state here.
        upstream.collect(
            SpecialCancelReasonFlowCollector(collector)
        )
    }
}
