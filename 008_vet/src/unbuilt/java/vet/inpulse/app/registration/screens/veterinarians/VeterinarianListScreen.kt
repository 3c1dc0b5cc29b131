/*
 * Shows a searchable, sortable list of veterinarians that works in one of two modes: browsing into
 * profiles, or, when a receiver is given, picking one veterinarian and reporting it. All list
 * state lives in a view model obtained from Koin. The screen collects that state's flows and sends
 * user actions back through the view model's methods. In selection mode, a picked row goes out as
 * an event on the registration event bus and the screen then closes. In browse mode, a click
 * clears the navigation stack and pushes a profile screen on the next frame.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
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
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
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
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame

/**
 * Both constructor values are fixed for the screen's lifetime. selectedVeterinarianId is only
 * applied outside selection mode, while receiver both turns selection mode on and supplies the id
 * and type carried by the picked event.
 */
class VeterinarianListScreen(
    private val selectedVeterinarianId: Uuid?,
    private val receiver: VeterinarianReceiver?
) : Screen, KoinComponent {
    // receiver gives the option to pick a veterinarian as the VeterinarianReceiver
    private val isUsedToSelection = receiver != null

    @Composable
    override fun Content() {
        val viewModel = koinInject<VeterinarianListViewModel> {
            // Selection mode and the regular list get different parameters
            val koinFactoryKey = if (receiver != null) null else Unit
            parametersOf(koinFactoryKey)
        }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val windowController = LocalWindowController.currentOrThrow
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val listStatus by viewModel.listStatus.collectAsState()
        val filterQuery by viewModel.filter.collectAsState()
        val internalSelectedVeterinarianId by viewModel.selectedItemId.collectAsState()
        val showFilterAndOrder by viewModel.showFilterAndOrder.collectAsState()
        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()

        // Reruns whenever the passed id or the navigator stack changes. While a profile screen is
        // on top, the list is refetched so it can reflect that profile's changes. Otherwise, in
        // browse mode, the passed id becomes the view model's selection. In selection mode with no
        // profile on top, nothing happens.
        LaunchedEffect(selectedVeterinarianId, navigator.items) {
            if (navigator.lastItemOrNull is VeterinarianProfileScreen) {
                viewModel.fetchList()
            } else if (!isUsedToSelection) {
                viewModel.selectItem(selectedVeterinarianId)
            }
        }

        // With only one stack entry there is nothing to pop back to, so the whole window is closed
        // instead.
        fun close() {
            if (navigator.items.size == 1) windowController.close()
            else navigator.pop()
        }

        // This is a no-op when receiver is null. The event echoes the receiver's id and type so
        // the listener can tell which request the picked id answers.
        fun pickAndCloseIfNecessary(picked: Uuid) {
            if (receiver != null) {
                eventBus.sendEvent(
                    RegistrationAppEvent.VeterinarianPicked(
                        receiver.id, picked, receiver.type
                    )
                )
                close()
            }
        }

        // The early return compares against the view model's current selection, so clicking the
        // highlighted row does not push a duplicate profile. In browse mode the stack is cleared
        // and the profile replaces what was shown. In selection mode the profile is stacked above
        // this list and receives the receiver.
        fun openVeterinarianProfile(id: Uuid, name: String? = null) {
            // This veterinarian is already the selected one
            if (internalSelectedVeterinarianId == id) return
            if (!isUsedToSelection)
                navigator.popAll()
            // Pushed on the next frame, after the stack change above
            scope.onNextFrame {
                navigator.push(VeterinarianProfileScreen(id, name, receiver))
            }
        }

        // The shared top bar is shown only in selection mode. The close action is only added in that
        // mode.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.select_veterinarian_text),
            visible = isUsedToSelection,
            actions = {
                if (isUsedToSelection) {
                    IconButton(onClick = ::close) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = null
                        )
                    }
                }
            }
        )

        // Remembered so the same requester survives recomposition. It is shared by the top bar and
        // the list, so the list can send focus to the search field.
        val topBarFocusRequester = remember { FocusRequester() }

        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Typing calls setFilter, which updates the filter flow collected above. That flow
            // drives both the list filtering and the new-veterinarian button's text. The toggle
            // action flips the filter and order panel through toggleFilterAccess.
            ListTopBar(
                null,
                filterQuery,
                stringResource(Res.string.search_veterinarians),
                false,
                showFilterAndOrder,
                topBarFocusRequester,
                viewModel::setFilter,
                filters = {
                    ListTopBarFilters(
                        selectedOrder = selectedOrder,
                        selectedSorter = selectedSorter,
                        onSorterPicked = { viewModel.switchSorter(it) }
                    )
                },
                actions = {
                    IconToggleButton(
                        checked = showFilterAndOrder,
                        onCheckedChange = { viewModel.toggleFilterAccess(it) }
                    ) {
                        Icon(imageVector = Icons.Default.FilterList, contentDescription = null)
                    }
                }
            )
            // The button always shows in selection mode, but in browse mode only once search text
            // exists. It opens a profile under a freshly generated random id, prefilled with the
            // query. For example, typing "Ana" offers a new profile named "Ana".
            AnimatedVisibility(
                visible = isUsedToSelection || filterQuery.isNotEmpty()
            ) {
                NewVeterinarianButton(
                    name = filterQuery,
                    onClick = { openVeterinarianProfile(Uuid.random(), filterQuery) }
                )
            }
            // Cross-fades whenever listStatus changes. The content uses the lambda's status rather
            // than listStatus, so the outgoing list keeps rendering its old state while it fades.
            // The weight modifier lets the list fill the column's remaining height.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) { status ->
                VeterinarianList(
                    status = status,
                    filter = filterQuery,
                    selectedId = internalSelectedVeterinarianId,
                    searchFocusRequester = topBarFocusRequester,
                    onVeterinarianClick = { veterinarian ->
                        if (isUsedToSelection) pickAndCloseIfNecessary(veterinarian.id)
                        else openVeterinarianProfile(veterinarian.id)
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
