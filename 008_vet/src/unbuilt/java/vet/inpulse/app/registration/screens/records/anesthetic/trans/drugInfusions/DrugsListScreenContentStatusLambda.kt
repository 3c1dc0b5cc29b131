/*
 * Renders one state of a filtered drug search inside a column: a message when nothing matches or
 * the search fails, a loading view before results arrive, or the selectable drug list on success.
 * The class is itself a composable function value that takes an AnimatedContentScope and a list
 * status. The column scope, view model, navigation objects, selection and filter state are fixed
 * at construction and read on each call. On every new status it also requests focus for the top
 * bar.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_searching_drugs
import zalnenex.app.generated.resources.no_drugs_found

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.DrugListViewModel
import vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions.DrugListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.BaseSorter
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.models.model.DrugItem

/**
 * Selection and filter arrive as State holders, so their values are read during each invoke rather
 * than captured once when the object is built.
 */
private class DrugsListScreenContentStatusLambda(
    private val columnScope: ColumnScope,
    private val viewModel: DrugListViewModel,
    private val screen: DrugsListScreen,
    private val eventBus: RegistrationAppEventBus,
    private val navigator: Navigator,
    private val selectedItemId: State<Int?>,
    private val filterQuery: State<String>,
    private val topBarFocusRequester: FocusRequester,
) :
    @Composable (AnimatedContentScope, FilteredListAdapter.ListStatus<out DrugItem, String, BaseSorter.Name, Unit>) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        status: FilteredListAdapter.ListStatus<out DrugItem, String, BaseSorter.Name, Unit>,
    ) {
        with(columnScope) {
            // weight(1f) is only reachable through ColumnScope, hence the with block; every branch
            // uses this modifier, so each state fills the width and takes the column's leftover
            // height.
            val itemModifier =
                Modifier.fillMaxWidth().weight(1f)
            when (status) {
                is FilteredListAdapter.ListStatus.Empty -> {
                    SimpleMessageView(
                        modifier = itemModifier,
                        message = stringResource(Res.string.no_drugs_found)
                    )
                }

                is FilteredListAdapter.ListStatus.Error -> {
                    SimpleMessageView(
                        modifier = itemModifier,
                        message = stringResource(Res.string.error_searching_drugs)
                    )
                }

                is FilteredListAdapter.ListStatus.Loading, FilteredListAdapter.ListStatus.UnInitialized -> {
                    // Loading and UnInitialized both show the loading view, so the empty-list
                    // message appears only once a search has actually finished with no items.
                    SimpleLoadingView(modifier = itemModifier)
                }

                is FilteredListAdapter.ListStatus.Success -> {
                    // The remember keys keep the same callback instances across recompositions
                    // until the view model, screen, event bus or navigator changes. A click passes
                    // the item to DrugsListScreen.pickAndClose.
                    DrugListView(
                        modifier = itemModifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        drugs = status.itemList,
                        selectedId = selectedItemId.value,
                        filterQuery = filterQuery.value,
                        getDrugName = remember(viewModel) {
                            { item -> viewModel.getDrugName(item) }
                        },
                        onDrugClick = remember(screen, eventBus, navigator) {
                            { item -> DrugsListScreen.pickAndClose(screen, eventBus, navigator, item) }
                        }
                    )
                }
            }
        }
        // Give focus back to the top bar whenever the list status changes
        LaunchedEffect(status) {
            // Keyed on status, the effect restarts only when the status differs from the last one,
            // so a recomposition with an equal status does not request focus again.
            topBarFocusRequester.requestFocus()
        }
    }
}
