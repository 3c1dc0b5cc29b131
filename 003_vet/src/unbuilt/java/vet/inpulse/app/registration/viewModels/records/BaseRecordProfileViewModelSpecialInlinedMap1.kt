package vet.inpulse.app.registration.viewModels.records

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// Maps the upstream values to a Boolean derived from the given id.
@OptIn(ExperimentalUuidApi::class)
public class `BaseRecordProfileViewModel$special$$inlined$map$1`(
  private val `$this_unsafeFlow`: Flow<Any?>,
  private val `$id$inlined`: Uuid
) : Flow<Boolean> {
  /**
   * Each collect call subscribes to the upstream again with a new wrapping collector holding the
   * id, so nothing is shared between collectors.
   */
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    `$this_unsafeFlow`.collect(`BaseRecordProfileViewModel$special$$inlined$map$1$2`(collector, `$id$inlined`))
  }
}
