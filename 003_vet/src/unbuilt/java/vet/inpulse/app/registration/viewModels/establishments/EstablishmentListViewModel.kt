/*
 * Lists establishments from the database, keeping those whose name contains the filter text and
 * ordering them by lowercased name.
 */
package vet.inpulse.app.registration.viewModels.establishments

import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.sample
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.shared.utils.containsNormalized

/**
 * The sorter ignores the sort argument, so the order is always by name, and sortedBy keeps the
 * incoming order for names that tie.
 */
class EstablishmentListViewModel : BaseListViewModel<Uuid, Establishment, String, Any?, Unit>() {
    /**
     * The database flow is sampled every 100 milliseconds, so a burst of updates shows only the
     * latest list in each interval.
     */
    override val adapter = FilteredListAdapter(
        scope = screenModelScope,
        initialFilter = "",
        initialSort = null,
        ioProvider = { _, _ ->
            database.observeEstablishments().sample(100.milliseconds)
        },
        filterer = { filter, item ->
            item.name.containsNormalized(filter)
        },
        sorter = { _, data ->
            data.sortedBy {
                // TODO Unicode compatibility?
                it.name.lowercase()
            }
        },
        ioDispatcher = AppDispatchers.io,
        defaultDispatcher = AppDispatchers.computation,
    )
}
