/*
 * Shows the patient list, either for plain browsing or, when a receiverId is given, as a picker
 * that reports the chosen patient back. Content reads list status, filters, sort settings and the
 * current selection from a Koin-injected PatientListViewModel and passes them to the top bar, the
 * selection panel and the status content. A launched effect drops a profile screen left on top of
 * this one and forwards selectedPatientId to the view model. Picking a patient clears the filters
 * and, in picker mode, sends a PatientPicked event on the event bus and pops this screen; opening
 * a profile pushes PatientProfileScreen with the same receiverId.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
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
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame

/**
 * selectedPatientId is applied to the view model on entry; receiverId is the id sent with
 * PatientPicked, and its presence alone decides picker mode.
 */
class PatientListScreen(internal val selectedPatientId: Uuid?, private val receiverId: Uuid?) :
    Screen,
    KoinComponent {

    /**
     * True only in picker mode, where it hides the back button, adds the exit action and keeps the
     * selection panel visible.
     */
    internal val isUsedToSelection = receiverId != null

    @Composable
    override fun Content() {
        // The Koin parameter depends on the mode: null when picking for a receiver, Unit
        // otherwise.
        val viewModel: PatientListViewModel = koinInject { parametersOf(if (receiverId != null) null else Unit) }
        val eventBus: RegistrationAppEventBus = koinInject()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val state by viewModel.listStatus.collectAsState()
        val filter by viewModel.filter.collectAsState()
        // remember needs no keys because derivedStateOf reads the delegated filter state and
        // recomputes when it changes; e.g. a set holding Query("rex") and other filters gives
        // "rex", and a set without any Query gives "".
        val query by remember { derivedStateOf { filter.filterIsInstance<PatientFilter.Query>().firstOrNull()?.query ?: "" } }
        val internalSelectedItemId by viewModel.selectedItemId.collectAsState()
        val showFilterAndOrder by viewModel.showFilterAndOrder.collectAsState()
        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()
        val availableSpecies by viewModel.availableSpecies.collectAsState()
        val activeFilter by viewModel.activeFilters.collectAsState()

        // Reruns whenever the back stack or the requested patient changes.
        LaunchedEffect(selectedPatientId, navigator.items) {
            val selectedItemId = selectedPatientId
            // With a single entry nothing sits above this screen, and lastIndex - 1 below would be
            // -1.
            if (navigator.items.size > 1) {
                val lastItem = navigator.items.last()
                if (lastItem != this@PatientListScreen) {
                    val changingLastItem = navigator.items.let {
                        // only when this screen sits right below the top one
                        if (it[navigator.items.lastIndex - 1] != this@PatientListScreen) return@let false
                        val lastItem = it.last()
                        (lastItem is RegistrationAnimalProfileScreen || lastItem is PatientProfileScreen)
                    }

                    // Only a RegistrationAnimalProfileScreen or PatientProfileScreen directly
                    // above this list is popped; any other top screen is left alone.
                    if (changingLastItem) navigator.pop()
                }
            }
            // A null id leaves the view model's current selection untouched.
            if (selectedItemId == null) return@LaunchedEffect
            viewModel.selectById(selectedItemId)
        }

        // In picker mode the back button is replaced by an exit action that goes through
        // backClick.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.select_patient_text),
            showBackButton = !isUsedToSelection,
            actions = {
                if (isUsedToSelection) {
                    IconButton(
                        onClick = { backClick(navigator) },
                        content = { Icon(rememberVectorPainter(Symbols.ExitToApp), null) }
                    )
                }
            }
        )

        val topBarFocusRequester = remember { FocusRequester() }

        Column(
            modifier = Modifier.fillMaxSize().testTag("patientListScreenTestTag"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ListTopBar(
                filter = query,
                label = stringResource(Res.string.search_patients),
                onFilterChange = { newQuery ->
                    viewModel.changeFilter(filter.filter { it !is PatientFilter.Query }.toSet() + PatientFilter.Query(newQuery))
                },
                showFilterOptions = showFilterAndOrder,
                focusRequester = topBarFocusRequester,
                filterSheet = {
                    filterSheet(viewModel, selectedOrder, selectedSorter, filter, availableSpecies)
                },
                extrasContent = { topBarExtras(viewModel, showFilterAndOrder) }
            )
            // The panel stays visible for the whole of picker mode, and in browse mode only while
            // a search query is entered.
            AnimatedVisibility(visible = (isUsedToSelection || query.isNotEmpty())) {
                openSelectionPanel(internalSelectedItemId, receiverId, navigator, scope, query)
            }
            // Each change of list status cross-fades the old content into the new.
            AnimatedContent(state, transitionSpec = { fadeIn() togetherWith fadeOut() }) {
                statusContent(
                    it,
                    isUsedToSelection,
                    viewModel,
                    eventBus,
                    navigator,
                    internalSelectedItemId,
                    scope,
                    query,
                    topBarFocusRequester,
                )
            }
        }
    }

    /**
     * Filters are always cleared, so the list comes back unfiltered; without a receiverId no event
     * is sent and the screen stays open.
     */
    private fun pickAndCloseIfNecessary(viewModel: PatientListViewModel, eventBus: RegistrationAppEventBus, navigator: Navigator, picked: Uuid) {
        viewModel.changeFilter(emptySet())
        if (receiverId != null) {
            eventBus.sendEvent(RegistrationAppEvent.PatientPicked(receiverId, picked))
            navigator.pop()
        }
    }

    /**
     * The State is read at call time, so clicking the patient that is already selected does
     * nothing.
     */
    private fun openPatientProfile(navigator: Navigator, scope: CoroutineScope, internalSelectedItemId: State<Uuid?>, id: Uuid, name: String? = null) {
        if (internalSelectedItemId.value == id) return
        // In browse mode the stack is cleared with popAll before the profile is pushed; in picker
        // mode this list stays beneath the profile.
        if (!isUsedToSelection) navigator.popAll()
        // The push is handed to onNextFrame on the given scope rather than run inline after the
        // pop.
        scope.onNextFrame {
            navigator.push(PatientProfileScreen(id, name, receiverId))
        }
    }
}
