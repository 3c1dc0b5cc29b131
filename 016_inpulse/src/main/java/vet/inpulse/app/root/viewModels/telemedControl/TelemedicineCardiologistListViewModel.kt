/*
 * Loads the cardiologists of one telemedicine center, fetched by the center id given at
 * construction, into a list adapter with no real filtering or sorting. The adapter runs the loader
 * on the io dispatcher and the pass-through sort on the computation dispatcher, all inside the
 * screen model's scope.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.flow
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.appLogModule
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudCardiologistDTO
import vet.inpulse.shared.log.LoggerInterface

@OptIn(ExperimentalUuidApi::class)
class TelemedicineCardiologistListViewModel(
    private val centerId: Uuid
) : BaseListViewModel<Uuid, IncloudCardiologistDTO, Unit, Unit, Unit>() {

    /**
     * Resolved lazily through Koin on first use, which is the first time the loader's flow is
     * collected.
     */
    private val api by inject<IncloudApi>()
    private val logger: LoggerInterface = appLogModule.getLogger(this::class)

    /**
     * Filter and sorter types are Unit, so every item passes and items keep the order the API
     * returned; the loader ignores both arguments and refetches by centerId.
     */
    override val adapter =
        FilteredListAdapter<IncloudCardiologistDTO, Unit, Unit, Unit>(
            scope = screenModelScope,
            defaultFilter = Unit,
            defaultSorter = Unit,
            itemLoader = { _, _ ->
                flow {
                    // On failure an empty list is emitted before the error is logged
                    api.getCardiologistsFromTelemedicineCenter(centerId)
                        .onSuccess { emit(it) }
                        .onError {
                            emit(emptyList())
                            logger.e { "Failed to load cardiologists: ${it.message}" }
                        }
                }
            },
            itemFilter = { _, _ -> true },
            itemSorter = { _, items -> items },
            loadingContext = AppDispatchers.io,
            sortingContext = AppDispatchers.computation
        )

}
