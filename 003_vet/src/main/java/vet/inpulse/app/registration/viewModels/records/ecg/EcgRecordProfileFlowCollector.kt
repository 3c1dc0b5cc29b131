/*
 * Turns each emitted patient, or null, into a validation state and passes it downstream, so each
 * patient value yields one state.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.model.PatientItem

internal class EcgRecordProfileFlowCollector(
  private val downstream: FlowCollector<EcgReportRequestValidationState>
) : FlowCollector<PatientItem?> {
  override suspend fun emit(value: PatientItem?) {
    val state =
      EcgReportRequestValidationState(
        patientEmpty = value == null,
        patientHasNoSpecies = value?.species == null,
      )
    downstream.emit(state)
  }
}
