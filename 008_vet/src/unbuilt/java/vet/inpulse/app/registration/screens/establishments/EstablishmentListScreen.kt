/*
 * Shows a searchable list of establishments that either browses to an establishment's profile or,
 * when a receiver id is given, picks one for another screen. The screen gets a view model and an
 * event bus from Koin and collects three view-model flows: list status, filter text and selected
 * id. The view model's selection is synced from the constructor argument and the navigator stack.
 * The two private helpers either send the pick back to the receiver or open a profile.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.search_establishments
import zalnenex.app.generated.resources.select_establishment_text
import kotlinx.coroutines.CoroutineScope
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentListViewModel
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.utils.DefaultAppEventBus
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame

/**
 * Passing a non-null receiverId switches the screen into selection mode; selectedEstablishmentId
 * only seeds the view model's selection.
 */
class EstablishmentListScreen(
    private val selectedEstablishmentId: Uuid?,
    private val receiverId: Uuid?
) : Screen, KoinComponent {
    // Opened to pick an establishment on behalf of another screen
    private val isUsedToSelection = receiverId != null

    @Composable
    override fun Content() {
        // The Koin parameter is Unit outside selection mode and null in it.
        val viewModel: EstablishmentListViewModel =
            koinInject { parametersOf(if (receiverId == null) Unit else null) }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        
        val listStatus = viewModel.listStatus.collectAsState()
        val filterQuery = viewModel.filter.collectAsState()
        val internalSelectedEstablishmentId = viewModel.selectedItemId.collectAsState()
        
        // Keyed on the navigator items, so the selection is pushed again whenever the back stack
        // changes. The second argument is true once this screen instance is no longer on the
        // stack.
        LaunchedEffect(selectedEstablishmentId, navigator.items) {
            viewModel.selectItem(
                selectedEstablishmentId,
                navigator.items.none { it == this@EstablishmentListScreen }
            )
        }
        
        // Only selection mode supplies a back button, and it pops just this screen. In browse mode
        // the back slot stays empty while showBack is true.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.select_establishment_text),
            showBack = !isUsedToSelection,
            withBack = {
                if (isUsedToSelection) {
                    IconButton(onClick = { navigator.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            }
        )
        
        // Remembered so the same requester survives recomposition; it is shared by the top bar's
        // filter field and the list content.
        val topBarFocusRequester = remember { FocusRequester() }
        
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // initialQuery reads the filter state, so the bar is seeded from the view model rather
            // than keeping its own copy.
            ListTopBar(
                initialQuery = filterQuery.value,
                filterHint = stringResource(Res.string.search_establishments),
                filterFocusRequester = topBarFocusRequester,
                onFilterChanged = viewModel::changeFilter
            )
            
            // In browse mode the selected-establishment area appears only while a filter is typed.
            // In selection mode it is always shown.
            AnimatedVisibility(visible = isUsedToSelection || filterQuery.value.isNotEmpty()) {
                getSelectedEstablishmentContent(
                    currentSelectedEstablishmentId = internalSelectedEstablishmentId,
                    navigator = navigator,
                    scope = scope,
                    contextText = filterQuery
                )
            }
            
            // The status value is the animation key, so each status change crossfades between the
            // old and new list content.
            AnimatedContent(targetState = listStatus.value, transitionSpec = { fadeIn() togetherWith fadeOut() }) {
                getEstablishmentContent(
                    listStatus = it,
                    viewModel = viewModel,
                    eventBus = eventBus,
                    navigator = navigator,
                    currentSelectedEstablishmentId = internalSelectedEstablishmentId,
                    scope = scope,
                    contextText = filterQuery,
                    filterFocusRequester = topBarFocusRequester
                )
            }
        }
    }
    
    /**
     * The filter is always cleared. Outside selection mode that is the only effect and the screen
     * stays open. With a receiver set, the event carries the receiver's id so only that screen
     * reacts, and this screen is then popped. The injected bus must be a DefaultAppEventBus,
     * because sendEvent is reached through that cast.
     */
    private fun pickAndCloseIfNecessary(
        viewModel: EstablishmentListViewModel,
        eventBus: RegistrationAppEventBus,
        navigator: Navigator,
        picked: Uuid
    ) {
        viewModel.changeFilter("")
        receiverId?.let { receiver ->
            (eventBus as DefaultAppEventBus).sendEvent(
                RegistrationAppEvent.EstablishmentPicked(
                    screenId = receiver,
                    establishmentId = picked
                )
            )
            navigator.pop()
        }
    }

    private fun openEstablishmentProfile(
        navigator: Navigator,
        scope: CoroutineScope,
        internalSelectedEstablishmentId: State<Uuid?>,
        id: Uuid,
        name: String? = null
    ) {
        // Tapping the establishment that is already selected does nothing, so no duplicate profile
        // is pushed.
        if (internalSelectedEstablishmentId.value == id) return
        // In browse mode the whole stack is cleared, so the profile replaces everything. In
        // selection mode the stack is kept and the profile is pushed on top, with receiverId
        // passed on.
        if (!isUsedToSelection) navigator.popAll()
        // The push is deferred through onNextFrame on the remembered scope, so it runs after the
        // popAll above.
        scope.onNextFrame {
            navigator.push(
                EstablishmentProfileScreen(
                    establishmentId = id,
                    defaultName = name,
                    receiverId = receiverId
                )
            )
        }
    }
}
