/*
 * Shows phrase-bank entries held by a PhraseBankListViewModel, filtered through a search bar, and
 * either hands a tapped phrase back to a caller or opens its details. When built with a
 * PhraseReceiver, a tap sends a PhrasePicked event on the EcgAnalysisEventBus and pops this
 * screen; without one, a tap marks the item selected and pushes PhraseBankDetailsScreen. The
 * adapter's list status chooses between the list, a message and a loading view, with a fade
 * between them. The top bar title and actions and the FAB are set through composition-local states
 * each time Content composes.
 */
package vet.inpulse.app.phrase_bank.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.no_phrases_found
import zalnenex.app.generated.resources.phrase_bank
import zalnenex.app.generated.resources.search
import zalnenex.app.generated.resources.select_phrase
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.localWindowController
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankListViewModel
import vet.inpulse.app.phrase_bank.views.PhraseBankListView
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.localFabState
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView

/**
 * A null receiver puts the screen in browsing mode, and a non-null one puts it in selection mode;
 * the same receiver is also passed on to any details screen opened from here.
 */
class PhraseBankListScreen(private val receiver: PhraseReceiver?) : Screen {
    /**
     * Fixed at construction and used only to choose the title; the tap handler tests receiver
     * itself.
     */
    private val isUsedToSelection = receiver != null

    @Composable
    override fun Content() {
        val viewModel = rememberScreenModel { PhraseBankListViewModel() }
        val eventBus = koinInject<EcgAnalysisEventBus>()
        val windowController = localWindowController.currentOrThrow
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val listStatus by viewModel.adapter.listStatus.collectAsState()
        val filters by viewModel.filter.collectAsState()
        val selectedItemId by viewModel.selectedItemId.collectAsState()
        // Keyed on the back stack, so loading runs again whenever screens are pushed or popped,
        // for example on returning from a details screen.
        LaunchedEffect(navigator.items) {
            loadPhraseBankItems(navigator, this@PhraseBankListScreen, viewModel)
        }

        // Prints each status emission; the collector restarts if the view model or its listStatus
        // flow changes.
        LaunchedEffect(viewModel, viewModel.listStatus) {
            viewModel.listStatus.collect {
                println("patientListStatus: $it")
            }
        }

        localTopBarState.currentOrThrow.properties(
            title = if(isUsedToSelection) stringResource(Res.string.select_phrase) else stringResource(Res.string.phrase_bank),
            showBack = false,
            actions = { topBarActions(navigator, windowController) }
        )
        // The FAB is set again on each composition, bound to this screen instance.
        localFabState.currentOrThrow.setFab {
            fabActions(viewModel, navigator, scope, this@PhraseBankListScreen)
        }

        Column {
            // Each filter edit both stores the new text and runs a tag search with that same text,
            // so the list and the stored filter stay in step.
            ListTopBar(
                filters = filters,
                searchHint = stringResource(Res.string.search),
                showBack = false,
                autoFocus = false,
                onFilterChanged = {
                    viewModel.changeFilter(it)
                    viewModel.findByTag(query = it)
                }
            )
            // Suggestions appear only while the filter is non-empty, and they slide out when it is
            // cleared.
            AnimatedVisibility(filters.isNotEmpty()) {
                filterSuggestions(viewModel, navigator, scope, this@PhraseBankListScreen, filters)
            }

            AnimatedContent(
                listStatus,
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) {
                // Loading and UnInitialized share the loading view, and Error reuses the Empty
                // message, so a failed load looks the same as finding no phrases.
                when (val status = it) {
                    is FilteredListAdapter.ListStatus.Success -> {
                        PhraseBankListView(
                            Modifier.fillMaxSize(),
                            selectedItemId,
                            status.itemList,
                            filters
                        ) {
                            val id = it.id
                            // In selection mode the tap reports receiverId, the phrase id and
                            // usage, then leaves the list.
                            if (receiver != null) {
                                eventBus.sendEvent(
                                    EcgAnalysisAppEvent.PhrasePicked(
                                        receiver.receiverId,
                                        id,
                                        receiver.usage
                                    )
                                )
                                // Pop happens after sendEvent, so the event is sent before this
                                // screen leaves the stack.
                                navigator.pop()
                            } else {
                                // Tapping the phrase that is already selected does nothing, so its
                                // details screen is not rebuilt.
                                if (selectedItemId != id) {
                                    openPhraseDetails(viewModel, navigator, scope, id)
                                }
                            }
                        }
                    }

                    is FilteredListAdapter.ListStatus.Empty -> {
                        SimpleMessageView(
                            modifier = Modifier.fillMaxSize(),
                            text = stringResource(Res.string.no_phrases_found)
                        )
                    }

                    is FilteredListAdapter.ListStatus.Loading,
                    FilteredListAdapter.ListStatus.UnInitialized -> {
                        SimpleLoadingView(Modifier.fillMaxSize())
                    }

                    is FilteredListAdapter.ListStatus.Error -> {
                        SimpleMessageView(
                            modifier = Modifier.fillMaxSize(),
                            text = stringResource(Res.string.no_phrases_found)
                        )
                    }
                }
            }
        }


    }

    /**
     * phrase defaults to null and goes unchanged into PhraseBankDetailsScreen along with the id
     * and this screen's receiver.
     */
    private fun openPhraseDetails(
        viewModel: PhraseBankListViewModel,
        navigator: Navigator,
        scope: CoroutineScope,
        phraseId: Uuid,
        phrase: String? = null
    ) {
        // Selection is updated first, so the list highlights the tapped row before any navigation.
        viewModel.selectedItemId.update { phraseId }
        // Replace an already open details screen instead of stacking another one
        if (navigator.lastItemOrNull is PhraseBankDetailsScreen) {
            navigator.pop()
        }
        // The push is handed to onNextFrame instead of running straight after the optional pop in
        // the same call.
        scope.onNextFrame {
            navigator.push(PhraseBankDetailsScreen(phrase, phraseId, receiver))
        }
    }
}
