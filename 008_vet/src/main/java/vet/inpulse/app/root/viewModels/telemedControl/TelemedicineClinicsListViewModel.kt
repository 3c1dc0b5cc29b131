package vet.inpulse.app.root.viewModels.telemedControl

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.flow
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.appLogModule
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.OrganizationFromTelemedicineCenterDTO
import vet.inpulse.shared.log.LoggerInterface
import kotlin.uuid.Uuid

/**
 * Lists the clinics (organizations) linked to the telemedicine center [centerId], in the order the
 * API returns them; there is no filter or sorting, so those type arguments are Unit.
 */
class TelemedicineClinicsListViewModel(
    private val centerId: Uuid
) : BaseListViewModel<Uuid, OrganizationFromTelemedicineCenterDTO, Unit, Unit, Unit>() {
    private val api: IncloudApi by inject()
    private val logger: LoggerInterface = appLogModule.getLogger(this::class)

    /**
     * The filter lambda lets every item through and the sort lambda returns the list as given, so
     * items keep the order the API sent.
     */
    override val adapter: FilteredListAdapter<OrganizationFromTelemedicineCenterDTO, Unit, Unit, Unit> =
        FilteredListAdapter(
            screenModelScope,
            Unit,
            Unit,
            { _, _ ->
                flow {
                    // The flow builder runs again on each collection, and centerId stays fixed for
                    // the whole life of this view model.
                    val response = api.getOrganizationsFromTelemedicineCenter(centerId)
                    // A response with both success and error emits twice: first the list, then an
                    // empty list. A response with neither emits nothing.
                    response.success?.let { emit(it.organizations) }
                    // On failure an empty list is shown and the error is logged.
                    response.error?.let { error ->
                        emit(emptyList())
                        logger.e { "Failed to load telemedicine center clinics. error: ${error.message}" }
                    }
                }
            },
            { _, _ -> true },
            { _, items -> items },
            AppDispatchers.io,
        )
}
