/*
 * Shows a searchable list of drug items and, when opened with a receiver, sends the picked item
 * back over the registration event bus and closes itself. Content connects the DrugListViewModel's
 * list status, filter text and highlighted id to a search bar and to a list area that switches
 * between loading, empty, error and list views. Clicking an item and pressing Enter in the search
 * field both record the item's id through getItemId and hand the item to pickAndClose. Without a
 * receiver, picking only updates the highlighted id and the screen stays open.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.no_drugs_found
import vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions.DrugListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.core.model.rememberScreenModel
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.select_drug
import zalnenex.app.generated.resources.search_drugs
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.DrugListViewModel
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.core.models.model.DrugItem
import kotlin.uuid.Uuid

/**
 * selectedDrugId seeds the highlighted item, and receiverId decides whether a pick is sent
 * anywhere.
 */
class DrugsListScreen(
    private val selectedDrugId: Int?,
    private val receiverId: Uuid?
): Screen {

    /**
     * This flag only controls whether the close button is shown; pickAndClose checks receiverId
     * itself.
     */
    private val isUsedToSelection: Boolean = receiverId != null
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions, so the
        // filter and selection survive them.
        val viewModel = rememberScreenModel { DrugListViewModel() }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val navigator = LocalNavigator.currentOrThrow
        val listStatus by viewModel.listStatus.collectAsState()
        val filterQuery by viewModel.filter.collectAsState()
        val selectedItemId by viewModel.selectedItemId.collectAsState()
        // Runs on first composition and again if selectedDrugId changes, overwriting whatever the
        // user highlighted with the constructor value.
        LaunchedEffect(key1 = selectedDrugId) {
            viewModel.selectedItemId.value = selectedDrugId
        }
        // Keyed on the view model, so data is loaded once per view model instance rather than on
        // every recomposition.
        LaunchedEffect(key1 = viewModel) {
            viewModel.adapter.loadData()
        }

        // Sets the shared top bar's title, and adds a close action only in selection mode.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.select_drug),
            actions = {
                if (isUsedToSelection) {
                    IconButton(onClick = { navigator.pop() }) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                }
            }
        )
        // Remembered so the search field and the refocus effect below share the same requester
        // across recompositions.
        val topBarFocusRequester = remember { FocusRequester() }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ListTopBar(
                text = filterQuery,
                placeHolder = stringResource(Res.string.search_drugs),
                focusRequester = topBarFocusRequester,
                onTextChanged = {
                    viewModel.changeFilter(it)
                },
                onKeyEvent = { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyUp && keyEvent.key == Key.Enter) {
                        // Picks the currently highlighted item of the list
                        val items = (listStatus as? FilteredListAdapter.ListStatus.Success)?.itemList.orEmpty()
                        // Only the highlighted item among the currently shown Success list can be
                        // picked. For example, if id 7 is highlighted but the filter hides it, or
                        // the list is still loading, picked is null and nothing happens.
                        val picked = items.firstOrNull { item -> getItemId(item) == selectedItemId }
                        if (picked != null) {
                            viewModel.selectedItemId.value = getItemId(picked)
                            pickAndClose(eventBus = eventBus, navigator = navigator, picked = picked)
                        }
                        // Enter key-up is reported as handled even when no item matched, so it
                        // does not reach other handlers.
                        true
                    } else {
                        // Other keys, including Enter key-down, are left for the text field to
                        // handle normally.
                        false
                    }
                }
            )
            // The content fades whenever the list status changes, such as from Loading to Success
            // after a filter change.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) { status ->
                when (status) {
                    is FilteredListAdapter.ListStatus.Success -> {
                        // Focus goes back to the search field once the list is shown.
                        LaunchedEffect(Unit) { topBarFocusRequester.requestFocus() }
                        // The weight lets the list take the space left under the search bar. The
                        // keyword is passed so the view can use the current filter text, and
                        // clicks follow the same path as Enter.
                        DrugListView(
                            modifier = Modifier.weight(1f),
                            drugs = status.itemList,
                            selectedDrugId = selectedItemId,
                            keyword = filterQuery,
                            getDrugName = viewModel::getDrugName,
                            onClick = { item ->
                                viewModel.selectedItemId.value = getItemId(item)
                                pickAndClose(eventBus = eventBus, navigator = navigator, picked = item)
                            }
                        )
                    }

                    is FilteredListAdapter.ListStatus.Empty -> SimpleMessageView(
                        modifier = Modifier.weight(1f),
                        message = stringResource(Res.string.no_drugs_found)
                    )

                    is FilteredListAdapter.ListStatus.Error -> SimpleMessageView(
                        modifier = Modifier.weight(1f),
                        message = stringResource(Res.string.error) + ": ${status.e.message}"
                    )

                    is FilteredListAdapter.ListStatus.Loading,
                    FilteredListAdapter.ListStatus.UnInitialized -> SimpleLoadingView(Modifier.weight(1f))
                }
            }
        }
    }

    /**
     * Does nothing when there is no receiver. Otherwise it sends DrugItemPicked addressed to
     * receiverId, then pops this screen. The event is sent before navigating away, so the receiver
     * gets the item even though this screen is gone.
     */
    private fun pickAndClose(
        eventBus: RegistrationAppEventBus,
        navigator: Navigator,
        picked: DrugItem
    ){
        if (receiverId != null){
            eventBus.sendEvent(
                RegistrationAppEvent.DrugItemPicked(
                    receiverId = receiverId,
                    item = picked
                )
            )
            navigator.pop()
        }
    }

    /**
     * Single items use the id of their nested drug and Combined items their own id. Both kinds are
     * matched against the same selectedItemId, so they share one Int id space.
     */
    private fun getItemId(item: DrugItem): Int = when(item){
        is DrugItem.Single -> item.drug.id
        is DrugItem.Combined -> item.id
    }
}
