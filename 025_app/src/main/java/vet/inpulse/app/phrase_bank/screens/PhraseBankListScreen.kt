/*
 * Shows the phrase bank as a searchable, label-filtered list and works in two modes. When no
 * receiver is given, the user browses and edits phrases, with a multi-select mode for bulk
 * relabelling and deletion. When a receiver is given, tapping a phrase publishes a PhrasePicked
 * event and leaves the screen. All list, filter and selection state lives in
 * PhraseBankListViewModel; the screen collects its flows, sends user actions back through its
 * methods, and sets up the shared top bar and floating action button on every composition. Opening
 * a phrase always goes through openPhraseDetails, which marks the item, replaces any details
 * screen on top and then pushes a new one.
 */
package vet.inpulse.app.phrase_bank.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add_icon_description
import zalnenex.app.generated.resources.bulk_delete_phrases_title
import zalnenex.app.generated.resources.bulk_delete_warning
import zalnenex.app.generated.resources.cancel_action
import zalnenex.app.generated.resources.delete_action
import zalnenex.app.generated.resources.delete_text
import zalnenex.app.generated.resources.edit_labels
import zalnenex.app.generated.resources.new_phrase
import zalnenex.app.generated.resources.no_phrases_found
import zalnenex.app.generated.resources.phrase_bank
import zalnenex.app.generated.resources.phrases_selected
import zalnenex.app.generated.resources.search
import zalnenex.app.generated.resources.select_phrase
import zalnenex.app.generated.resources.select_phrases

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankFilter
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankListViewModel
import vet.inpulse.app.phrase_bank.views.BulkApplyLabelsDialog
import vet.inpulse.app.phrase_bank.views.PhraseBankFiltersView
import vet.inpulse.app.phrase_bank.views.PhraseBankListView
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView

/**
 * The receiver decides the mode: null means browsing with bulk actions, and non-null means pick
 * mode, where a tapped phrase is reported for receiver.receiverId and the screen pops.
 */
class PhraseBankListScreen(
    private val receiver: PhraseReceiver?
) : Screen {

    /**
     * Pick mode, the exact opposite of canMultiSelect below; it picks the page title and whether
     * rows get a separate edit action.
     */
    private val isUsedToSelection get() = receiver != null

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions; usage is
        // null when browsing, so no usage-specific list is requested.
        val viewModel =
            rememberScreenModel { PhraseBankListViewModel(usage = receiver?.usage) }
        val eventBus = koinInject<EcgAnalysisEventBus>()
        val windowController = LocalWindowController.currentOrThrow
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val scope = rememberCoroutineScope()
        // Drives the AnimatedContent at the bottom; it is read from the adapter, while the effect
        // further down collects viewModel.listStatus.
        val listStatus by viewModel.adapter.listStatus.collectAsState()
        val filters by viewModel.filter.collectAsState()

        val selectedItemId by viewModel.selectedItemId.collectAsState()

        val showFilterAndOrder by viewModel.showFilter.collectAsState()

        val selectedIds by viewModel.selectedIds.collectAsState()
        // Selection mode changes the top bar, hides the FAB, turns row taps into toggles and arms
        // the back handler.
        val isInSelectionMode by viewModel.isInSelectionMode().collectAsState()

        // Multi-select is only offered when browsing, so in pick mode the checklist button is
        // hidden and long presses are not handled.
        val canMultiSelect = receiver == null

        // Kept with rememberSaveable so an open bulk dialog is still open after the saved state is
        // restored.
        var showBulkApplyDialog by rememberSaveable { mutableStateOf(false) }
        var showBulkDeleteDialog by rememberSaveable { mutableStateOf(false) }

        // The text of the first Query filter, or "" when there is none; e.g. filters {Label(a),
        // Query("dog")} give "dog". Keying remember on filters rebuilds the derived state whenever
        // a new filter set arrives.
        val filterQuery by remember(filters) {
            derivedStateOf {
                filters.filterIsInstance<PhraseBankFilter.Query>().firstOrNull()?.query
                    ?: ""
            }
        }
        // Label values of all Label filters as a set, so duplicates collapse; it marks which chips
        // the filter panel shows as selected.
        val selectedLabels by remember(filters) {
            derivedStateOf {
                filters.filterIsInstance<PhraseBankFilter.Label>().map { it.label }.toSet()
            }
        }

        // Runs again on every change to the back stack. When this screen is on top again, for
        // example after a details screen is popped, the highlighted row is cleared so no stale
        // selection remains.
        LaunchedEffect(navigator.items) {
            if (navigator.lastItem == this@PhraseBankListScreen) {
                viewModel.selectedItemId.update { null }
            }
        }

        // Passes each list status to the view model for as long as the screen is composed; the
        // effect restarts if the view model or the flow instance changes.
        LaunchedEffect(viewModel, viewModel.listStatus) {
            viewModel.listStatus.collect { status ->
                viewModel.onListStatusChanged(status)
            }
        }

        // Relays the view model's snackbar messages to the app-wide sender while this screen is
        // composed.
        LaunchedEffect(viewModel) {
            viewModel.snackbarMessages.collect { message ->
                snackbarSender.send(message)
            }
        }

        // Only while selecting does back leave selection mode; otherwise back is left to normal
        // navigation.
        BackHandler(isInSelectionMode) {
            viewModel.exitSelectionMode()
        }

        val topBarState = LocalTopBarState.currentOrThrow
        // In selection mode the title shows the selected count, and both bulk actions stay
        // disabled until at least one id is selected, so neither dialog can open with zero items.
        if (isInSelectionMode) {
            topBarState.properties(
                title = stringResource(Res.string.phrases_selected, selectedIds.size),
                hideTopBar = false,
                navigationIcon = {
                    IconButton(onClick = { viewModel.exitSelectionMode() }) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                },
                actions = {
                    val editLabels = stringResource(Res.string.edit_labels)
                    InpTooltipView(contentDescription = editLabels) {
                        IconButton(
                            onClick = { showBulkApplyDialog = true },
                            enabled = selectedIds.isNotEmpty()
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.Label,
                                contentDescription = editLabels
                            )
                        }
                    }
                    val deleteText = stringResource(Res.string.delete_text)
                    InpTooltipView(contentDescription = deleteText) {
                        IconButton(
                            onClick = { showBulkDeleteDialog = true },
                            enabled = selectedIds.isNotEmpty()
                        ) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = deleteText
                            )
                        }
                    }
                }
            )
        } else {
            // Outside selection mode the title only says whether the user is picking a phrase or
            // managing the bank.
            val pageTitle = if (isUsedToSelection) {
                stringResource(Res.string.select_phrase)
            } else {
                stringResource(Res.string.phrase_bank)
            }
            topBarState.properties(
                pageTitle,
                false,
                {
                    IconButton(
                        onClick = {
                            if (navigator.items.size == 1) {
                                windowController.close()
                            } else {
                                navigator.pop()
                            }
                        }
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                {
                    // The checklist button that enters selection mode exists only when browsing.
                    if (canMultiSelect) {
                        val selectPhrases = stringResource(Res.string.select_phrases)
                        InpTooltipView(contentDescription = selectPhrases) {
                            IconButton(onClick = { viewModel.enterSelectionMode() }) {
                                Icon(
                                    imageVector = Icons.Default.Checklist,
                                    contentDescription = selectPhrases
                                )
                            }
                        }
                    }
                }
            )
        }

        if (isInSelectionMode) {
            // No floating action button while selecting
            LocalFabState.currentOrThrow.setFab(null)
        } else {
            // The FAB starts a new phrase under a freshly generated Uuid with no initial text.
            LocalFabState.currentOrThrow.setFab {
                ExtendedFloatingActionButton(
                    onClick = { openPhraseDetails(viewModel, navigator, scope, Uuid.random()) }
                ) {
                    Text(stringResource(Res.string.new_phrase))
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
        }

        Column {
            // Typing replaces only the Query filter and keeps Label filters; blank text drops the
            // query. E.g. {Label(x), Query("ab")} plus typing "abc" gives {Label(x),
            // Query("abc")}, while "  " gives {Label(x)}. Clearing filters in the panel does the
            // reverse: it keeps the Query and removes every Label.
            ListTopBar(
                text = filterQuery,
                placeHolder = stringResource(Res.string.search),
                leadingIconIsMenu = false,
                openSupportPanel = showFilterAndOrder,
                onTextChanged = { string ->
                    val newFilterQueries = filters
                        .filter { it !is PhraseBankFilter.Query }
                        .toSet()
                        .let { set ->
                            if (string.isNotBlank()) {
                                set + PhraseBankFilter.Query(string)
                            } else {
                                set
                            }
                        }
                    viewModel.changeFilter(newFilterQueries)
                },
                trailingIcon = {
                    IconButton(onClick = {
                        viewModel.changeShowFilterAndOrder(!showFilterAndOrder)
                    }
                    ) {
                        Icon(Icons.Default.FilterList, contentDescription = null)
                    }
                },
                supportPanel = {
                    PhraseBankFiltersView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        selectedLabels = selectedLabels,
                        onToggleLabel = viewModel::toggleLabel,
                        onClearFilters = {
                            viewModel.changeFilter(
                                filters.filterIsInstance<PhraseBankFilter.Query>().toSet()
                            )
                        }
                    )
                })
            // A shortcut that appears only while a search is active. It creates a new phrase
            // prefilled with the search text, so a missing phrase can be added straight from a
            // failed search.
            AnimatedVisibility(filterQuery.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    TextButton(
                        onClick = {
                            openPhraseDetails(
                                viewModel,
                                navigator,
                                scope,
                                Uuid.random(),
                                filterQuery.takeIf { it.isNotBlank() }
                            )
                        }
                    ) {
                        Icon(
                            Icons.Default.Add,
                            stringResource(Res.string.add_icon_description)
                        )
                        // The button label adds the query in brackets; e.g. query "dog" gives the
                        // new_phrase text followed by " (dog)".
                        Text(
                            stringResource(Res.string.new_phrase)
                                    + if (filterQuery.isNotEmpty()) {
                                " ($filterQuery)"
                            } else {
                                ""
                            }
                        )
                    }
                }
            }

            // Cross-fades between loading, message and list content whenever the adapter's status
            // changes.
            AnimatedContent(
                modifier = Modifier.padding(top = 8.dp),
                targetState = listStatus,
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) { state ->
                when (state) {
                    is FilteredListAdapter.ListStatus.Success -> {
                        // The tap order matters: selection mode only toggles the row, pick mode
                        // reports the phrase and leaves, and browsing opens details. A tap on the
                        // phrase already selected does nothing, so its open details screen is not
                        // replaced by a copy.
                        PhraseBankListView(
                            modifier = Modifier.fillMaxSize(),
                            selectedPhraseId = selectedItemId,
                            phrasesList = state.itemList,
                            keyword = filterQuery,
                            onClick = { item ->
                                if (isInSelectionMode) {
                                    viewModel.toggleSelection(item.id)
                                } else if (receiver != null) {
                                    eventBus.sendEvent(
                                        EcgAnalysisAppEvent.PhrasePicked(
                                            receiverId = receiver.receiverId,
                                            phraseId = item.id,
                                            usage = receiver.usage?.defaultLabel
                                        )
                                    )
                                    navigator.pop()
                                } else if (selectedItemId != item.id) {
                                    openPhraseDetails(viewModel, navigator, scope, item.id)
                                }
                            },
                            onEditClick = if (isUsedToSelection && !isInSelectionMode) {
                                { phraseBankItem ->
                                    viewModel.selectedItemId.update { phraseBankItem.id }
                                    // Pick-mode edit follows the same steps as openPhraseDetails
                                    // but passes receiver = null, so the details screen edits the
                                    // phrase instead of continuing the pick flow.
                                    if (navigator.lastItemOrNull is PhraseBankDetailsScreen) {
                                        navigator.pop()
                                    }
                                    scope.onNextFrame {
                                        navigator.push(
                                            PhraseBankDetailsScreen(
                                                receiver = null,
                                                phraseId = phraseBankItem.id,
                                                phrase = null
                                            )
                                        )
                                    }
                                }
                            } else {
                                null
                            },
                            selectedIds = selectedIds,
                            isInSelectionMode = isInSelectionMode,
                            onLongClick = if (canMultiSelect) {
                                { phraseBankItem ->
                                    if (!isInSelectionMode) {
                                        viewModel.enterSelectionMode()
                                    }
                                    viewModel.toggleSelection(phraseBankItem.id)
                                }
                            } else {
                                null
                            }
                        )
                    }

                    is FilteredListAdapter.ListStatus.Empty,
                    is FilteredListAdapter.ListStatus.Error -> {
                        // Empty and Error states share one "no phrases found" message, so a failed
                        // load looks like an empty result.
                        SimpleMessageView(
                            modifier = Modifier.fillMaxSize(),
                            message = stringResource(Res.string.no_phrases_found)
                        )
                    }

                    is FilteredListAdapter.ListStatus.UnInitialized,
                    is FilteredListAdapter.ListStatus.Loading -> {
                        // UnInitialized and Loading both show a spinner, so nothing flashes before
                        // the first result arrives.
                        SimpleLoadingView(
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }

        // The dialog gets the current selection count and closes itself after the labels are
        // handed to the view model.
        if (showBulkApplyDialog) {
            BulkApplyLabelsDialog(
                count = selectedIds.size,
                onApply = { labels ->
                    viewModel.applyLabelsToSelected(labels)
                    showBulkApplyDialog = false
                },
                onDismiss = { showBulkApplyDialog = false }
            )
        }

        if (showBulkDeleteDialog) {
            // Deletion is only triggered by the confirm button; dismissing the dialog or
            // cancelling leaves the selection untouched.
            AlertDialog(
                onDismissRequest = { showBulkDeleteDialog = false },
                title = {
                    Text(
                        text = stringResource(Res.string.bulk_delete_phrases_title, selectedIds.size),
                        style = MaterialTheme.typography.bodyLarge
                    )
                },
                text = {
                    Text(stringResource(Res.string.bulk_delete_warning))
                },
                confirmButton = {
                    Button(
                        onClick = {
                            viewModel.deleteSelected()
                            showBulkDeleteDialog = false
                        }
                    ) {
                        Text(stringResource(Res.string.delete_action))
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showBulkDeleteDialog = false }
                    ) {
                        Text(stringResource(Res.string.cancel_action))
                    }
                }
            )
        }
    }

    /**
     * Marks phraseId as selected first so the list highlights it. If a details screen is already
     * on top it is popped, so details screens are replaced instead of stacked. The push of the new
     * details screen is then scheduled through scope.onNextFrame, separate from the pop. The
     * receiver is forwarded so pick mode carries on, and phrase is optional starting text for a
     * new entry.
     */
    private fun openPhraseDetails(
        viewModel: PhraseBankListViewModel,
        navigator: Navigator,
        scope: CoroutineScope,
        phraseId: Uuid,
        phrase: String? = null,
    ) {
        viewModel.selectedItemId.update { phraseId }
        if (navigator.lastItemOrNull is PhraseBankDetailsScreen) {
            navigator.pop()
        }
        scope.onNextFrame {
            navigator.push(
                PhraseBankDetailsScreen(
                    receiver = receiver,
                    phraseId = phraseId,
                    phrase = phrase
                )
            )
        }
    }
}
