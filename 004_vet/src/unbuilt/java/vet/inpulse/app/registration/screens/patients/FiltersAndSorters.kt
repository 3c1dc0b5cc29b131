/*
 * Lays out the patient filter controls above a sorter and order picker, and forwards every choice
 * to the patient list view model. Filter and species clicks go straight to view model methods.
 * Picking a sorter or an order stores the new selection and then re-sorts, pairing the new choice
 * with the other current selection read from its State. Callbacks are remembered so child views
 * get stable instances across recompositions.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.viewModels.patients.PatientFilter
import vet.inpulse.app.registration.viewModels.patients.PatientListViewModel
import vet.inpulse.app.registration.viewModels.patients.PatientSorter
import vet.inpulse.app.registration.viewModels.patients.PatientSorterOrder
import vet.inpulse.app.registration.views.patient.PatientFiltersView
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.app.shared.views.SorterAndOrderView
import vet.inpulse.core.models.model.PatientSpecies

@Suppress("ComposeParameterOrder")
@Composable
fun FiltersAndSorters(
    viewModel: PatientListViewModel,
    selectedOrder: State<SorterOrder>,
    selectedSorter: State<PatientSorter>,
    filters: State<Set<PatientFilter>>,
    availableSpecies: State<List<PatientSpecies.FromDb>>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PatientFiltersView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            filters = filters.value,
            availableSpecies = availableSpecies.value,
            onChangeFilterClicked = remember(viewModel) {
                // The method reference is remembered per view model, so PatientFiltersView gets
                // the same callback instance on each recomposition.
                viewModel::changeFilter
            },
            onSpeciesClicked = remember(viewModel) {
                viewModel::changeSpeciesFilter
            },
        )

        // Offers every PatientSorter entry in declaration order, with titles from
        // SorterTitleRenderer.
        SorterAndOrderView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            sorters = PatientSorter.entries,
            selectedSorter = selectedSorter.value,
            selectedOrder = selectedOrder.value,
            sorterTitle = { SorterTitleRenderer(it) },
            onSorterClicked = remember(viewModel, selectedOrder) {
                { sorter ->
                    // Pass `selectedOrder` as `State` and make sure we unwrap the value when reading it
                    onSorterSelected(
                        viewModel = viewModel,
                        selectedOrder = selectedOrder,
                        sorter = sorter,
                    )
                }
            },
            onOrderClicked =
            remember(viewModel, selectedSorter) {
                { order ->
                    // Pass `selectedSorter` as `State` and make sure we unwrap the value when reading it
                    onOrderSelected(
                        viewModel = viewModel,
                        selectedSorter = selectedSorter,
                        order = order,
                    )
                }
            },
        )
    }
}

/**
 * Runs when a sorter is picked. It stores the sorter, then sorts with it and the order held in
 * selectedOrder at click time. Reading the State here, not a captured value, keeps the remembered
 * lambda from sorting with a stale order. For example, after switching to descending, picking
 * another sorter still sorts descending.
 */
private fun onSorterSelected(
    viewModel: PatientListViewModel,
    selectedOrder: State<SorterOrder>,
    sorter: PatientSorter,
) {
    viewModel.changeSelectedSorter(sorter)
    viewModel.sortBy(
        PatientSorterOrder(
            sorter = sorter,
            order = selectedOrder.value,
        ),
    )
}

/**
 * The counterpart of onSorterSelected. It stores the new order, then sorts by the sorter currently
 * in selectedSorter together with that order.
 */
private fun onOrderSelected(
    viewModel: PatientListViewModel,
    selectedSorter: State<PatientSorter>,
    order: SorterOrder,
) {
    viewModel.changeSelectedOrder(order)
    viewModel.sortBy(
        PatientSorterOrder(
            sorter = selectedSorter.value,
            order = order,
        ),
    )
}
