/*
 * Maps root view states to the selected organization's Uuid, or null, by wrapping each downstream
 * collector in RootViewModelUuidFlowCollector.
 */
package vet.inpulse.app.root.viewModels

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@OptIn(ExperimentalUuidApi::class)
public class RootViewModelUuidFlow(
  private val source: Flow<RootViewState>,
) : Flow<Uuid?> {
  override suspend fun collect(collector: FlowCollector<Uuid?>) = source.collect(
    RootViewModelUuidFlowCollector(collector)
  )
}
