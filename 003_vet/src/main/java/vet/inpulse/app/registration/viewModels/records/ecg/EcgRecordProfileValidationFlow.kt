/*
 * Presents a flow of optional patients as a cold flow of validation states. Each collect starts a
 * new upstream collection through the mapping collector.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.model.PatientItem

internal class EcgRecordProfileValidationFlow(
  private val upstream: Flow<PatientItem?>
) : Flow<EcgReportRequestValidationState> {
  override suspend fun collect(collector: FlowCollector<EcgReportRequestValidationState>) {
    upstream.collect(EcgRecordProfileFlowCollector(collector))
  }
}
