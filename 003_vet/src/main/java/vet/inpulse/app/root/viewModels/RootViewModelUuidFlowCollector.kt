package vet.inpulse.app.root.viewModels

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.shared.utils.toUuidOrNull

/**
 * Emits the org's [Uuid] when an [RootViewState.Authenticated.AccessSelected] state with an
 * organization access is received; otherwise emits null.
 */
@OptIn(ExperimentalUuidApi::class)
public class RootViewModelUuidFlowCollector(
  val collector: FlowCollector<Uuid?>,
) : FlowCollector<RootViewState> {

  /**
   * Emits exactly one value per incoming state, so downstream sees null whenever the state leaves
   * AccessSelected.
   */
  override suspend fun emit(value: RootViewState) {
    // A non-organization selection or an id that does not parse as a Uuid also yields null.
    val uuid = when (val state = value) {
      is RootViewState.Authenticated.AccessSelected -> (state.selected as? AccessOption.Organization)?.id?.toUuidOrNull()
      else -> null
    }
    collector.emit(uuid)
  }

}
