/*
 * Loads the signed-in user's telemedicine centers from the incloud API and exposes them as a list
 * through a FilteredListAdapter. Loading runs on the io dispatcher and sorting runs on the
 * computation dispatcher. Filter and sorter are Unit, so every item passes and the order stays as
 * the API returns it.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.flow
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.appLogModule
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.shared.log.LoggerInterface

class MyTelemedicineCentersListViewModel() : BaseListViewModel<
        String,
        IncloudTelemedicineCenterDTO,
        Unit,
        Unit,
        Unit>() {
    /**
     * Resolved lazily from Koin, so the API is first looked up when the loader runs rather than at
     * construction.
     */
    val api: IncloudApi by inject()
    internal val logger: LoggerInterface = appLogModule.getLogger(this::class)

    override val adapter: FilteredListAdapter<
            IncloudTelemedicineCenterDTO,
            Unit,
            Unit,
            Unit> =
        FilteredListAdapter(
            scope = screenModelScope,
            defaultFilter = Unit,
            defaultSorter = Unit,
            itemLoader = { _, _ ->
                flow {
                    // Each collection of this flow makes one request. If the response has neither
                    // success nor error set, nothing is emitted.
                    val resp = api.getMyTelemedicineCenters()
                    resp.success?.let {
                        emit(it.telemedicineCenters)
                    }
                    // On failure an empty list is shown and the error is logged
                    resp.error?.let { err ->
                        emit(listOf())
                        logger.e { "Failed to load telemedicine centers list. error: ${err.message}" }
                    }
                }
            },
            itemFilter = { filter, item -> true  },
            itemSorter = { filter, items -> items },
            loadingContext = AppDispatchers.io,
            sortingContext = AppDispatchers.computation,
        )
}
