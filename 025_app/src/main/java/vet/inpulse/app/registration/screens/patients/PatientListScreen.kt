/*
 * Shows a searchable, filterable and sortable patient list that works in one of two modes, set by
 * whether a receiver id is given. PatientListViewModel holds the list status, filters, sorter,
 * order and selected item as flows, and the screen collects them into Compose state. Search text,
 * filter panel and sort choices flow back to the view model through its change methods. In
 * selection mode, tapping a patient sends a PatientPicked event on the event bus and pops this
 * screen. In browse mode, tapping a patient clears the back stack and pushes that patient's
 * profile.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.SettingsSuggest
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add_icon_description
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.error_searching_patients
import zalnenex.app.generated.resources.filter_icon_description
import zalnenex.app.generated.resources.new_patient
import zalnenex.app.generated.resources.no_patients_found
import zalnenex.app.generated.resources.search_patients
import zalnenex.app.generated.resources.select_patient_text

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.patients.PatientFilter
import vet.inpulse.app.registration.viewModels.patients.PatientListViewModel
import vet.inpulse.app.registration.viewModels.patients.PatientSorter
import vet.inpulse.app.registration.viewModels.patients.PatientSorterOrder
import vet.inpulse.app.registration.views.patient.PatientFiltersView
import vet.inpulse.app.registration.views.patient.PatientListView
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.utils.DefaultAppEventBus
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.shared.views.SorterAndOrderView

/**
 * selectedPatientId is the patient whose details should be open when this screen is shown.
 * receiverId is non-null only when another screen is waiting for a patient to be picked.
 */
class PatientListScreen(
    private val selectedPatientId: Uuid?,
    private val receiverId: Uuid?,
) : Screen, KoinComponent {
    /**
     * Fixed for the screen's lifetime. It switches the top bar, the new-patient button, the tap
     * behaviour and how the back stack is treated when opening a profile.
     */
    private val isUsedToSelection = this.receiverId != null

    @Composable
    override fun Content() {
        // The view model gets a different parameter in each mode: null in selection mode, Unit
        // otherwise.
        val viewModel = koinInject<PatientListViewModel> { parametersOf(if (this.isUsedToSelection) null else Unit) }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val listStatus by viewModel.listStatus.collectAsState()
        val filters by viewModel.filter.collectAsState()
        // Takes the text of the first Query filter, or an empty string when there is none. For
        // example, filters {Query("rex"), species filter} give "rex". The value is derived, so it
        // only changes when filters emits a new set.
        val filterQuery by remember {
            derivedStateOf {
                filters.filterIsInstance<PatientFilter.Query>().firstOrNull()?.query.orEmpty()
            }
        }
        val internalSelectedItemId by viewModel.selectedItemId.collectAsState()

        val showFilterAndOrder by viewModel.showFilterAndOrder.collectAsState()
        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()
        val availableSpecies by viewModel.availableSpecies.collectAsState()
        viewModel.activeFilters.collectAsState()
        val items = navigator.items
        // Keyed on the back stack as well as the id, so it runs again whenever screens are pushed
        // or popped. This keeps the detail state in line with the route.
        LaunchedEffect(selectedPatientId, items) {
            if (selectedPatientId != null) {
                viewModel.openPatientDetails(selectedPatientId)
            } else {
                viewModel.closePatientDetails()
            }
            // The highlighted item is cleared only when this screen is on top again, so a profile
            // pushed above it keeps its selection while visible.
            if (navigator.items.last() == this@PatientListScreen) {
                viewModel.updateSelectedItemId(null)
            }
        }
        // In browse mode the top bar is hidden. In selection mode it shows a title and a back
        // arrow that pops this screen without picking anything.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.select_patient_text),
            hideTopBar = !isUsedToSelection,
            navigationIcon = {

                if (isUsedToSelection)
                    IconButton(onClick = navigator::pop) {
                        Icon(
                            Icons.AutoMirrored.Default.ArrowBack,
                            contentDescription = stringResource(Res.string.back_icon_description)
                        )
                    }
            }
        )
        // Shared by the search field and the effect at the end of the list, which moves focus back
        // to the search field after each status change.
        val topBarFocusRequester = remember { FocusRequester() }
        Column(
            modifier = Modifier.fillMaxSize().testTag("patientListScreenTestTag"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ListTopBar(
                text = filterQuery,
                placeHolder = stringResource(Res.string.search_patients),
                openSupportPanel = showFilterAndOrder,
                focusRequester = topBarFocusRequester,
                onTextChanged = {
                    viewModel.changeFilter(
                        filters.filterNot { it is PatientFilter.Query }.toSet() + PatientFilter.Query(it)
                    )
                },
                trailingIcon = {
                    IconButton(onClick = {
                        viewModel.changeShowFilterAndOrder(!showFilterAndOrder)
                    }) {
                        Icon(
                            Icons.Default.SettingsSuggest,
                            contentDescription = stringResource(Res.string.filter_icon_description)
                        )
                    }
                },
                supportPanel = {
                    Column {
                        PatientFiltersView(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            filters = filters,
                            availableSpecies = availableSpecies,
                            getSpeciesName = remember(viewModel) { viewModel::getPatientSpeciesName },
                            onFiltersChanged = remember(viewModel) { viewModel::changeFilter },
                        )
                        // Each change both stores the new choice and re-sorts. The other half of
                        // the pair comes from the value read in the current composition, so
                        // changing the sorter keeps the current order, and the reverse.
                        SorterAndOrderView(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            sorterList = PatientSorter.entries,
                            selectedSorter = selectedSorter,
                            selectedOrder = selectedOrder,
                            getSorterText = { sorter -> stringResource(sorter.title) },
                            onSorterChanged = {
                                viewModel.changeSelectedSorter(it)
                                viewModel.sortBy(PatientSorterOrder(it, selectedOrder))
                            },
                            onOrderChanged = {
                                viewModel.changeSelectedOrder(it)
                                viewModel.sortBy(PatientSorterOrder(selectedSorter, it))
                            },
                        )
                    }
                }
            )
            // Always visible in selection mode. In browse mode it appears only while a search is
            // typed. The button opens a profile under a freshly generated id.
            AnimatedVisibility(isUsedToSelection || filterQuery.isNotEmpty()) {
                TextButton(
                    onClick = {
                        openPatientProfile(
                            navigator = navigator,
                            scope = scope,
                            selectedId = internalSelectedItemId,
                            id = Uuid.random(),
                            name = filterQuery.takeIf { it.isNotBlank() })
                    },
                ) {
                    Icon(Icons.Default.Add, contentDescription  = stringResource(Res.string.add_icon_description))
                    // With the query "rex", the label is the new-patient string followed by "
                    // (rex)".
                    Text(
                        stringResource(Res.string.new_patient)
                                + if (filterQuery.isNotEmpty()) " ($filterQuery)" else ""
                    )
                }
            }

            // Fades between statuses. UnInitialized and Loading both show the loading view, and
            // each view takes the remaining height through weight(1f).
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
            ) { status ->
                when (status) {
                    is FilteredListAdapter.ListStatus.Loading, FilteredListAdapter.ListStatus.UnInitialized ->
                        SimpleLoadingView(Modifier.fillMaxWidth().weight(1f))

                    is FilteredListAdapter.ListStatus.Empty ->
                        SimpleMessageView(
                            Modifier.fillMaxWidth().weight(1f),
                            stringResource(Res.string.no_patients_found),
                        )

                    is FilteredListAdapter.ListStatus.Error ->
                        SimpleMessageView(
                            Modifier.fillMaxWidth().weight(1f),
                            stringResource(Res.string.error_searching_patients),
                        )

                    is FilteredListAdapter.ListStatus.Success ->
                        PatientListView(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            patients = status.itemList,
                            selectedPatientId = internalSelectedItemId,
                            keyword = filterQuery,
                            onClick = { patient ->
                                val id = patient.id
                                if (isUsedToSelection)
                                    pickAndCloseIfNecessary(
                                        viewModel = viewModel,
                                        eventBus = eventBus,
                                        picked = id,
                                        navigator = navigator
                                    )
                                else if (internalSelectedItemId != id)
                                    openPatientProfile(
                                        navigator,
                                        scope,
                                        selectedId = internalSelectedItemId,
                                        id = id,
                                        name = null
                                    )
                            }
                        )
                }
                // Runs again for each new status. The focus request is deferred with onNextFrame,
                // so the search field regains focus after the content swap.
                LaunchedEffect(status) {
                    onNextFrame {
                        topBarFocusRequester.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Resets all filters, including the search text, before returning a pick. The receiverId check
     * also gives a non-null value for the event. When receiverId is null, only the filters are
     * cleared.
     */
    private fun pickAndCloseIfNecessary(
        picked: Uuid,
        viewModel: PatientListViewModel,
        eventBus: RegistrationAppEventBus,
        navigator: Navigator
    ) {
        viewModel.changeFilter(emptySet())
        // Sends the picked id to the receiver, then pops this screen so the waiting screen is
        // shown again.
        if(receiverId != null) {
            eventBus.sendEvent(RegistrationAppEvent.PatientPicked(receiverId, picked))
            navigator.pop()
        }
    }

    /**
     * Does nothing when the target is already the selected item. Otherwise it pushes a
     * PatientProfileScreen and passes receiverId through, so a profile opened from selection mode
     * keeps that receiver.
     */
    private fun openPatientProfile(
        navigator: Navigator,
        scope: CoroutineScope,
        selectedId: Uuid?,
        id: Uuid,
        name: String?,
    ) {
        if (selectedId == id) return
        // In browse mode the stack is popped back to its root first, so only one profile sits
        // above the list. In selection mode the profile is pushed on top, and popping it returns
        // here.
        if (!this.isUsedToSelection) navigator.popAll()
        // The push runs in the given coroutine scope through onNextFrame, after the popAll has
        // been applied.
        scope.onNextFrame {
            navigator.push(
                PatientProfileScreen(
                    patientId = id,
                    patientName = name,
                    receiverId = this.receiverId
                )
            )
        }
    }
}
