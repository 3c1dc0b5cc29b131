/*
 * A Compose screen that lists veterinarians from a view model and works in two modes, chosen by
 * whether a receiver is given. In browse mode, tapping a veterinarian replaces the stack with that
 * profile. In selection mode, tapping sends a picked event on the registration event bus and
 * leaves the screen. Search text, sorter, order, the filter panel flag, list status and the
 * highlighted id all live in the view model as state flows; the screen collects them and sends
 * user input back through the view model's change methods. A separate effect keeps the highlighted
 * id in step with the navigator stack.
 */
package vet.inpulse.app.registration.screens.veterinarians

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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.LocalNavigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add_icon_description
import zalnenex.app.generated.resources.error_searching_veterinarians
import zalnenex.app.generated.resources.new_vet
import zalnenex.app.generated.resources.no_veterinarians_found
import zalnenex.app.generated.resources.search_veterinarians
import zalnenex.app.generated.resources.select_veterinarian_text
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianListViewModel
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianSorter
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianSorterOrder
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.registration.views.veterinarian.VeterinarianListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.shared.views.SorterAndOrderView
import vet.inpulse.app.shared.window.WindowController
import kotlinx.coroutines.CoroutineScope

/**
 * A non-null receiver puts the screen in selection mode; selectedVeterinarianId is only the
 * fallback highlight when no profile screen is on the stack.
 */
class VeterinarianListScreen(
    private val selectedVeterinarianId: Uuid?,
    private val receiver: VeterinarianReceiver?
) : Screen, KoinComponent {

    /**
     * Fixed at construction, so one screen instance never switches between browse and selection
     * mode.
     */
    private val isUsedToSelection = receiver != null

    @Composable
    override fun Content() {
        // The parameter passed to the view model factory depends on the mode: null when a receiver
        // is set, Unit otherwise.
        val viewModel = koinInject<VeterinarianListViewModel> {
            val koinFactoryKey = if (receiver != null) null else Unit
            parametersOf(koinFactoryKey)
        }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val windowController = LocalWindowController.currentOrThrow
        val navigator = LocalNavigator.currentOrThrow
        val items = navigator.items
        // Bound to this composition; openVeterinarianProfile uses it to run the deferred push.
        val scope = rememberCoroutineScope()

        val listStatus by viewModel.listStatus.collectAsState()
        val filterQuery by viewModel.filter.collectAsState()
        val internalSelectedVeterinarianId by viewModel.selectedItemId.collectAsState()
        val showFilterAndOrder by viewModel.showFilterAndOrder.collectAsState()
        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()


        // Keyed on the stack items, so it runs again after every push or pop. For example, with a
        // stack of [list, profile A], A is highlighted; once that profile is popped, the highlight
        // falls back to the constructor's selectedVeterinarianId, which may be null.
        LaunchedEffect(selectedVeterinarianId, items) {
            // Keeps the list selection in sync with the profile shown on top of the stack
            val shownId = navigator.items.filterIsInstance<VeterinarianProfileScreen>().lastOrNull()?.vetId
            viewModel.selectedItemId.value = shownId ?: selectedVeterinarianId
        }



        // The back-style icon is supplied only in selection mode. It closes the whole window when
        // this screen is the only one on the stack, and otherwise pops, the same rule that
        // pickAndCloseIfNecessary follows.
        LocalTopBarState.currentOrThrow.properties(
            stringResource(Res.string.select_veterinarian_text),
            !isUsedToSelection,
            {
                if (isUsedToSelection) {
                    IconButton(onClick = {
                        if (navigator.items.size == 1) {
                            windowController.close()
                        } else {
                            navigator.pop()
                        }
                    }) {
                        ComposableSingletonsVeterinarianListScreenKt.lambda839816795()
                    }
                }
            }
        )
        // Remembered so that ListTopBar and the status effect further down share one requester
        // across recompositions.
        val topBarFocusRequester = remember { FocusRequester() }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Typing goes straight to viewModel.changeFilter. The collected filterQuery then comes
            // back as the field's text, and the same value feeds the new-vet button and the list's
            // keyword.
            ListTopBar(
                text = filterQuery,
                placeHolder = stringResource(Res.string.search_veterinarians),
                openSupportPanel = showFilterAndOrder,
                focusRequester = topBarFocusRequester,
                onTextChanged = viewModel::changeFilter,
                trailingIcon = {
                    IconButton(onClick = { viewModel.changeShowFilterAndOrder(!showFilterAndOrder) }) {
                        ComposableSingletonsVeterinarianListScreenKt.lambda1216007845()
                    }
                },
                supportPanel = {
                    SorterAndOrderView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        sorterList = VeterinarianSorter.entries,
                        selectedSorter = selectedSorter,
                        selectedOrder = selectedOrder,
                        getSorterText = { stringResource(it.title) },
                        onSorterChanged = {
                            viewModel.changeSelectedSorter(it)
                            viewModel.sortBy(
                                VeterinarianSorterOrder(it, selectedOrder)
                            )
                        },
                        onOrderChanged = {
                            viewModel.changeSelectedOrder(it)
                            viewModel.sortBy(
                                VeterinarianSorterOrder(selectedSorter, it)
                            )
                        }
                    )
                }
            )


            // In browse mode the button shows only while a search is typed; in selection mode it
            // always shows.
            AnimatedVisibility(
                visible = isUsedToSelection || filterQuery.isNotEmpty()
            ) {
                // Each click makes a fresh random id for the new record. A non-blank query is
                // passed on as the starting name; for "Ana" the label reads "new_vet (Ana)" and
                // the profile opens with name "Ana". A query of only spaces still adds the suffix
                // to the label but passes a null name.
                TextButton(
                    onClick = {
                        val id = Uuid.random()
                        openVeterinarianProfile(
                            navigator = navigator,
                            scope = scope,
                            selectedId = internalSelectedVeterinarianId,
                            id = id,
                            name = filterQuery.takeIf { it.isNotBlank() }
                        )
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = stringResource(Res.string.add_icon_description)
                    )
                    Text(
                        text = stringResource(Res.string.new_vet) +
                            (if (filterQuery.isNotEmpty()) " ($filterQuery)" else "")
                    )
                }
            }

            // Loading and UnInitialized share the spinner. Success, Empty and Error each fill the
            // same weighted area, so the fade swaps like for like.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = {
                    fadeIn().togetherWith(fadeOut())
                },
            ) { status ->
                when (status) {
                    is FilteredListAdapter.ListStatus.Success -> {
                        VeterinarianListView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            veterinarians = status.itemList,
                            selectedVeterinarianId = internalSelectedVeterinarianId,
                            keyword = filterQuery,
                        ) { veterinarian ->
                            val selectedId = veterinarian.id
                            // Selection mode hands the id back and leaves. Browse mode opens a
                            // profile only when the tapped row is not the one already highlighted,
                            // so tapping the shown vet again does nothing.
                            if (isUsedToSelection) {
                                pickAndCloseIfNecessary(
                                    eventBus = eventBus,
                                    navigator = navigator,
                                    windowController = windowController,
                                    picked = selectedId
                                )
                            } else {
                                if (internalSelectedVeterinarianId != selectedId) {
                                    openVeterinarianProfile(
                                        navigator = navigator,
                                        scope = scope,
                                        selectedId = internalSelectedVeterinarianId,
                                        id = selectedId
                                    )
                                }
                            }
                        }
                    }

                    is FilteredListAdapter.ListStatus.Empty -> {
                        SimpleMessageView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            message = stringResource(Res.string.no_veterinarians_found)
                        )
                    }

                    is FilteredListAdapter.ListStatus.Error -> {
                        SimpleMessageView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            message = stringResource(Res.string.error_searching_veterinarians)
                        )
                    }

                    is FilteredListAdapter.ListStatus.Loading,
                    FilteredListAdapter.ListStatus.UnInitialized -> {
                        SimpleLoadingView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                        )
                    }
                }
                // Keyed on status, so focus returns to the search field after each change of list
                // state, for instance after a search finishes loading.
                LaunchedEffect(status) {
                    topBarFocusRequester.requestFocus()
                }
            }
        }
    }

    /**
     * Does nothing without a receiver. The event carries the receiver's id and type along with the
     * picked veterinarian id, so listeners can tell which requester it answers. The event is sent
     * before the screen is popped or the window closed.
     */
    private fun pickAndCloseIfNecessary(
        eventBus: RegistrationAppEventBus,
        navigator: Navigator,
        windowController: WindowController,
        picked: Uuid
    ) {
        if (receiver != null) {
            eventBus.sendEvent(
                RegistrationAppEvent.VeterinarianPicked(
                    receiverId = receiver.id,
                    id = picked,
                    type = receiver.type
                )
            )
            if (navigator.items.size == 1) {
                windowController.close()
            } else {
                navigator.pop()
            }
        }
    }
    
    /**
     * Shared by the list rows and the new-vet button. The early return on a matching id keeps the
     * same profile from being pushed twice.
     */
    private fun openVeterinarianProfile(
        navigator: Navigator,
        scope: CoroutineScope,
        selectedId: Uuid?,
        id: Uuid,
        name: String? = null
    ) {
        if (selectedId == id) return
        // Only browse mode calls popAll first, so moving from one veterinarian to another does not
        // stack one profile per click. In selection mode the profile is pushed on top, so the list
        // stays underneath it.
        if (!isUsedToSelection) {
            navigator.popAll()
        }
        // The push is deferred to the next frame through onNextFrame on the composition scope
        // rather than made in the same call as the pops. The receiver is passed through, so a
        // profile opened in selection mode can still answer the same requester.
        scope.onNextFrame {
            navigator.push(
                VeterinarianProfileScreen(
                    vetId = id,
                    vetName = name,

                    receiver = receiver
                )
            )
        }
    }


}
