/*
 * Shows a searchable list of establishments in one of two modes: browsing, where tapping an item
 * opens its profile, and selection, where a receiver id is given and tapping an item publishes a
 * pick event and pops back. The view model exposes the filter text, the list status and the
 * highlighted item id as state flows. The screen collects these to drive the search bar, an
 * add-new button and a body that changes with the list status. Navigation goes through the Voyager
 * navigator, and pushing a profile is deferred with onNextFrame after an optional popAll.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add_icon_description
import zalnenex.app.generated.resources.back_description
import zalnenex.app.generated.resources.error_searching_establishments
import zalnenex.app.generated.resources.new_establishment
import zalnenex.app.generated.resources.no_establishments_found
import zalnenex.app.generated.resources.search_establishments
import zalnenex.app.generated.resources.select_establishment_text
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentListViewModel
import vet.inpulse.app.registration.views.establishment.EstablishmentListView
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.models.model.Establishment

/**
 * selectedEstablishmentId is the item to highlight, and a non-null receiverId switches the screen
 * into selection mode.
 */
class EstablishmentListScreen(
    val selectedEstablishmentId: Uuid?,
    private val receiverId: Uuid?, // filled if this screen is used to return selected establishment.
) : Screen, KoinComponent {
    /**
     * Computed once per screen instance, this decides whether the top bar and back icon show, when
     * the add button is visible, and whether tapping an item picks it or opens its profile.
     */
    private val isUsedToSelection = receiverId != null

    @Composable
    override fun Content() {
        // In selection mode the injection parameter is null, and otherwise it is Unit, so the two
        // modes ask Koin for the view model with different arguments.
        val viewModel: EstablishmentListViewModel = koinInject {
            parametersOf(if (receiverId != null) null else Unit)
        }
        val eventBus: RegistrationAppEventBus = koinInject()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val listStatus by viewModel.listStatus.collectAsState()
        val filterQuery by viewModel.filter.collectAsState()
        val internalSelectedEstablishmentId by viewModel.selectedItemId.collectAsState()

        // Because navigator.items is also a key, the highlight is reset to selectedEstablishmentId
        // whenever the back stack changes, such as after returning from a profile, and not only
        // when the argument changes.
        LaunchedEffect(selectedEstablishmentId, navigator.items) {
            // Keep the highlighted list item in sync with the given selection
            viewModel.selectedItemId.value = selectedEstablishmentId
        }

        // The top bar is hidden entirely in browsing mode, so the back icon only ever appears in
        // selection mode, where it pops this screen.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.select_establishment_text),
            hideTopBar = !isUsedToSelection,
            navigationIcon = {
                if (isUsedToSelection) {
                    IconButton(onClick = { navigator.pop() }) {
                        Icon(
                            Icons.Filled.ArrowBack,
                            contentDescription = stringResource(Res.string.back_description)
                        )
                    }
                }
            }
        )

        // Remembered so the same requester survives recomposition, and it is refocused after every
        // list status change below.
        val topBarFocusRequester = remember { FocusRequester() }

        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

            ListTopBar(
                text = filterQuery,
                placeHolder = stringResource(Res.string.search_establishments),
                focusRequester = topBarFocusRequester,
                onTextChanged = viewModel::changeFilter,
            )

            // Add new establishment button
            AnimatedVisibility(isUsedToSelection || filterQuery.isNotEmpty()) {
                // Each press creates a fresh random id for the new establishment and passes the
                // current filter as its name, or null when the filter is blank. Because a random
                // id never matches the current selection, the early return in
                // openEstablishmentProfile does not stop this call.
                TextButton(
                    onClick = {
                        openEstablishmentProfile(
                            navigator,
                            scope,
                            internalSelectedEstablishmentId,
                            Uuid.random(),
                            filterQuery.ifBlank { null }
                        )
                    }
                ) {
                    Icon(
                        Icons.Default.Add,
                        contentDescription = stringResource(Res.string.add_icon_description)
                    )
                    // With the filter "Farm" the label reads as the new_establishment string
                    // followed by " (Farm)", and with an empty filter it shows the plain string.
                    Text(
                        text = stringResource(Res.string.new_establishment) +
                                (if (filterQuery.isNotEmpty()) " ($filterQuery)" else ""),
                    )
                }
            }

            // Establishment list
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                }
            ) { status ->
                when (status) {
                    is FilteredListAdapter.ListStatus.Success -> {
                        EstablishmentListView(
                            Modifier.fillMaxWidth().weight(1f),
                            status.itemList,
                            internalSelectedEstablishmentId,
                            filterQuery,
                            { establishment: Establishment ->
                                val picked = establishment.id
                                // In selection mode a tap always reports the pick, even if the
                                // item is already highlighted. In browsing mode, tapping the
                                // highlighted item does nothing.
                                if (isUsedToSelection) {
                                    pickAndCloseIfNecessary(viewModel, eventBus, navigator, picked)
                                } else {
                                    // open profile if this item is not selected
                                    if (internalSelectedEstablishmentId != picked) {
                                        openEstablishmentProfile(
                                            navigator = navigator,
                                            scope = scope,
                                            currentSelectedId = internalSelectedEstablishmentId,
                                            id = picked
                                        )
                                    }
                                }
                            }
                        )
                    }

                    is FilteredListAdapter.ListStatus.Empty -> {
                        SimpleMessageView(
                            Modifier.fillMaxWidth().weight(1f),
                            stringResource(Res.string.no_establishments_found)
                        )
                    }

                    is FilteredListAdapter.ListStatus.Error -> {
                        SimpleMessageView(
                            Modifier.fillMaxWidth().weight(1f),
                            stringResource(Res.string.error_searching_establishments)
                        )
                    }

                    is FilteredListAdapter.ListStatus.Loading,
                    FilteredListAdapter.ListStatus.UnInitialized -> {
                        // Both Loading and UnInitialized show the same spinner, so the first load
                        // and later reloads look alike.
                        SimpleLoadingView(Modifier.fillMaxWidth().weight(1f))
                    }
                }

                // Keyed on status, this runs again on each transition between Success, Empty,
                // Error and loading, and moves focus back to the search field.
                LaunchedEffect(status) {
                    topBarFocusRequester.requestFocus()
                }
            }
        }
    }

    /**
     * Returns early when the target id equals the current selection. In browsing mode it clears
     * the whole back stack first, then pushes the profile screen on the next frame through
     * onNextFrame on the given scope. The optional name and the receiverId are both passed on to
     * EstablishmentProfileScreen.
     */
    private fun openEstablishmentProfile(
        navigator: Navigator,
        scope: CoroutineScope,
        currentSelectedId: Uuid?,
        id: Uuid,
        name: String? = null
    ) {
        if (currentSelectedId == id) return
        if (!isUsedToSelection) {
            navigator.popAll()
        }
        scope.onNextFrame {
            navigator.push(EstablishmentProfileScreen(id, name, receiverId))
        }
    }

    /**
     * The filter is always reset to empty, even in browsing mode. Only when receiverId is set does
     * it publish an EstablishmentPicked event carrying the receiver and the picked id, and then
     * pop this screen.
     */
    private fun pickAndCloseIfNecessary(
        viewModel: EstablishmentListViewModel,
        eventBus: RegistrationAppEventBus,
        navigator: Navigator,
        picked: Uuid
    ) {
        viewModel.changeFilter("")
        if (receiverId != null) {
            eventBus.sendEvent(
                RegistrationAppEvent.EstablishmentPicked(
                    receiverId,
                    picked
                )
            )
            // The pop runs after the event is sent, so the event goes out while this screen is
            // still on the stack.
            navigator.pop()
        }
    }
}
