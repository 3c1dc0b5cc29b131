/*
 * Supplies the establishment list screen with its data through a FilteredListAdapter that
 * overrides the adapter of BaseListViewModel. The adapter observes establishments from the
 * database, keeps those whose name contains the filter text and orders them by name.
 */
package vet.inpulse.app.registration.viewModels.establishments

import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.Uuid
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.core.client.database.application.ApplicationDBConnector
import vet.inpulse.core.models.model.Establishment

internal class EstablishmentListViewModel :
    BaseListViewModel<Uuid, Establishment, String, Any, Unit>() {
    /**
     * The database must be an ApplicationDBConnector, or the cast throws. Both loader arguments
     * are ignored. The default filter "" matches every name. The Unit sorter carries no choice, so
     * the order is always by name, using String's case-sensitive comparison.
     */
    override val adapter: FilteredListAdapter<Establishment, String, Any, Unit> =
        FilteredListAdapter(
            scope = screenModelScope,
            defaultFilter = "",
            defaultSorter = Unit,
            itemLoader = { _, _ ->
                (database as ApplicationDBConnector).observeEstablishments()
            },
            itemFilter = { filter, establishment ->
                establishment.name.contains(filter, ignoreCase = true)
            },
            itemSorter = { _, establishments -> establishments.sortedBy { it.name } },
            loadingContext = AppDispatchers.io,
            sortingContext = AppDispatchers.computation,

        )
}
