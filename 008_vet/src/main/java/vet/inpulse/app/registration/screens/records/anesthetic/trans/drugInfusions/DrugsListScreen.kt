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

class DrugsListScreen(
    private val selectedDrugId: Int?,
    private val receiverId: Uuid?
): Screen {

    /**
     * Selection mode is inferred from the presence of a receiver. It hides the back button in
     * favour of a close action.
     */
    private val isUsedToSelection: Boolean = receiverId != null
    @Composable
    override fun Content() {
        val viewModel = rememberScreenModel { DrugListViewModel() }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val navigator = LocalNavigator.currentOrThrow
        val listStatus by viewModel.listStatus.collectAsState()
        val filterQuery by viewModel.filter.collectAsState()
        val selectedItemId by viewModel.selectedItemId.collectAsState()
        // Re-keyed on selectedDrugId so the preselected drug is highlighted again if the screen is
        // recreated with a different id. A null id is passed through to the view model unchanged.
        LaunchedEffect(key1 = selectedDrugId) {
            viewModel.selectItem(selectedDrugId)
        }
        // Keyed on the view model rather than Unit, so items load once per screen model instance
        // and not on every recomposition.
        LaunchedEffect(key1 = viewModel) {
            viewModel.loadItems()
        }

        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.select_drug),
            showBackButton = !isUsedToSelection,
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
        // Shared between the search bar and the list so the list can hand focus back to the query
        // field.
        val topBarFocusRequester = remember { FocusRequester() }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ListTopBar(
                query = filterQuery,
                placeholder = stringResource(Res.string.search_drugs),
                focusRequester = topBarFocusRequester,
                onQueryChange = {
                    viewModel.changeFilter(it)
                },
                onSearch = {
                    // Picks the currently highlighted item of the list
                    val picked = listStatus.items.firstOrNull { item -> getItemId(item) == selectedItemId }
                    if (picked != null) {
                        // The selection is set before the pick is sent, so the view model holds
                        // the chosen id even if the screen is popped right after.
                        viewModel.selectItem(getItemId(picked))
                        pickAndClose(eventBus = eventBus, navigator = navigator, picked = picked)
                    }
                }
            )
            // A change in list status cross-fades the whole list instead of swapping it abruptly.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) { status ->
                DrugsList(
                    modifier = Modifier.weight(1f),
                    listStatus = status,
                    filterQuery = filterQuery,
                    selectedItemId = selectedItemId,
                    focusRequester = topBarFocusRequester,
                    itemId = { item -> getItemId(item) },
                    onItemClick = { item ->
                        viewModel.selectItem(getItemId(item))
                        pickAndClose(eventBus = eventBus, navigator = navigator, picked = item)
                    }
                )
            }
        }
    }

    private fun pickAndClose(
        eventBus: RegistrationAppEventBus,
        navigator: Navigator,
        picked: DrugItem
    ){
        // Only a screen opened with a receiverId publishes a pick and pops itself. With a null
        // receiverId, tapping a drug or pressing search only updates the highlighted selection and
        // the screen stays open.
        if (receiverId != null){
            eventBus.sendEvent(
                RegistrationAppEvent.DrugItemPicked(
                    targetViewModelId = receiverId,
                    drugItem = picked
                )
            )
            navigator.pop()
        }
    }

    /**
     * A single drug is keyed by its drug's id and a combined item by its own id. Selection,
     * highlighting and the search shortcut all compare against this value, so both kinds must use
     * the same id space.
     */
    private fun getItemId(item: DrugItem): Int = when(item){
        is DrugItem.Single -> item.drug.id
        is DrugItem.Combined -> item.id
    }
}
