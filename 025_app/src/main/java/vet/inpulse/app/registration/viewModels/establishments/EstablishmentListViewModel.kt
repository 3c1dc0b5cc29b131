package vet.inpulse.app.registration.viewModels.establishments

import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.Uuid
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.core.client.database.application.ApplicationDBConnector
import vet.inpulse.core.models.model.Establishment

/**
 * Lists all establishments sorted by name. An empty filter string matches every establishment,
 * because any name contains "".
 */
internal class EstablishmentListViewModel :
    BaseListViewModel<Uuid, Establishment, String, Any, Unit>() {
    override val adapter: FilteredListAdapter<Establishment, String, Any, Unit> =
        FilteredListAdapter(
            scope = screenModelScope,
            noFilterOptions = "",
            noSorterOptions = null,
            flowProvider = {
                (database as ApplicationDBConnector).observeEstablishments()
            },
            filter = { filter, establishment ->
                establishment.name.contains(filter, ignoreCase = true)
            },
            sorter = { _, establishments -> establishments.sortedBy { it.name } },
            ioDispatcher = AppDispatchers.io,
            computationDispatcher = AppDispatchers.computation,
        )
}
