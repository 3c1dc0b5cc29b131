/*
 * Turns a flow of nullable establishments into a flow of their names. Each collect call collects
 * the upstream flow through a `BaseRecordProfileViewModel$special$$inlined$map$4$2` wrapping the
 * caller's collector.
 */
package vet.inpulse.app.registration.viewModels.records

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.Establishment

// Maps each establishment to its name.
public class `BaseRecordProfileViewModel$special$$inlined$map$4`(
  private val `$this_unsafeFlow`: Flow<Establishment?>
) : Flow<String> {
  /**
   * Nothing runs until this is called, and each call starts a fresh upstream collection.
   */
  override suspend fun collect(collector: FlowCollector<String>) {
    `$this_unsafeFlow`.collect(`BaseRecordProfileViewModel$special$$inlined$map$4$2`(collector))
  }
}
