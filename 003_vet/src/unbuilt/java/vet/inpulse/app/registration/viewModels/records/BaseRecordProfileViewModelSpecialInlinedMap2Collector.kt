/*
 * Wraps a String collector so that each upstream value, expected to be a patient or null, is
 * passed on as that patient's name.
 */
package vet.inpulse.app.registration.viewModels.records

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.PatientItem

public class `BaseRecordProfileViewModel$special$$inlined$map$2$2`<T>(
  private val `$this_unsafeFlow`: FlowCollector<String>
) : FlowCollector<T?> {
  public override suspend fun emit(value: T?) {
    // A non-null value of any other type fails this cast.
    val it = value as PatientItem?
    // Missing patient or name becomes an empty string
    `$this_unsafeFlow`.emit(it?.name ?: "")
  }
}
