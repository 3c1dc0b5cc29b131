/*
 * Backs a phrase-bank list screen: it loads the signed-in user's phrases through a handler,
 * narrows them by a typed query and chosen labels through a FilteredListAdapter, and tracks a
 * multi-selection used for bulk relabelling and deletion. The filter state is the adapter's set of
 * PhraseBankFilter values, which toggleLabel and findByTag rewrite. The selection lives in
 * StateFlows; onListStatusChanged prunes it, and each bulk operation clears it when done. Failures
 * go out as snackbar messages on a buffered SharedFlow. The handler is built lazily on first use,
 * and a valid authentication must exist at that moment.
 */
package vet.inpulse.app.phrase_bank.viewModels

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.core.models.phraseBank.PhraseLabel
import vet.inpulse.core.models.phraseBank.toV2
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_delete_phrase
import zalnenex.app.generated.resources.failed_to_save_phrase
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.map
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.phrase_bank.service.UserPhraseBankHandler
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.shared.utils.containsNormalized
import kotlin.uuid.Uuid

/**
 * Filters of the phrase list: the typed search and the labels chosen in the filter panel.
 */
sealed interface PhraseBankFilter {
    data class Query(val query: String) : PhraseBankFilter
    data class Label(val label: PhraseLabel) : PhraseBankFilter
}

/**
 * Opened for a [usage] (a phrase picker), the list starts filtered by that label.
 */
class PhraseBankListViewModel(
    private val usage: PhraseLabel? = null,
) : BaseListViewModel<Uuid, PhraseBankItem, Set<PhraseBankFilter>, Unit, Unit>() {

    /**
     * Resolved from Koin only on first access, such as the adapter's first load; if the current
     * authentication is not Valid then, that access throws IllegalArgumentException.
     */
    private val userPhraseBankHandler: UserPhraseBankHandler by lazy {
        val auth = (get<AuthenticationManager>().currentAuthentication.value as? Authentication.Valid)
            ?: throw IllegalArgumentException("UserPhraseBankHandler requires a valid authentication to be initialized")
        get<UserPhraseBankHandler> {
            // The handler is built for the authenticated user's id, so each user's phrases come
            // from their own handler.
            parametersOf(auth.id)
        }
    }
    /**
     * An empty initial filter set leaves the list unfiltered by default.
     */
    override val adapter: FilteredListAdapter<PhraseBankItem, Set<PhraseBankFilter>, Unit, Unit> = FilteredListAdapter(
        scope = screenModelScope,
        defaultFilter = usage?.let { setOf(PhraseBankFilter.Label(it)) } ?: emptySet(),
        defaultSorter = Unit,
        itemLoader = { _, _ ->
            userPhraseBankHandler.getPhrases()
        },
        itemFilter = { filters, phraseBankItem ->
            // Chosen labels keep the phrases that carry any of them; no label keeps every phrase.
            val labels = filters.filterIsInstance<PhraseBankFilter.Label>().map { it.label }
            val labelMatches = labels.isEmpty() || phraseBankItem.toV2().labels.any { it in labels }
            val filterText = filters.filterIsInstance<PhraseBankFilter.Query>().firstOrNull()?.query ?: ""
            val phraseMatches = phraseBankItem.phrase.containsNormalized(filterText)
            val initialsMatches = phraseBankItem.phrase.extractInitials()
                .containsNormalized(filterText)
            when (phraseBankItem) {
                is PhraseBankItem.V1 -> {
                    // A leading ':' in the filter is ignored when matching tags
                    val tagMatches =
                        phraseBankItem.tag?.containsNormalized(filterText.removePrefix(":")) == true
                    // A phrase passes the text test if the query occurs in its text, its initials
                    // or its tag, and labelMatches must also hold; e.g. ":card" is checked against
                    // a tag as "card", and "nsr" finds "normal sinus rhythm" through its initials.
                    phraseMatches || initialsMatches || tagMatches
                }
                is PhraseBankItem.V2 -> {
                    // V2 items are tested the same way as V1 items; a null tag never counts as a
                    // match.
                    val tagMatches =
                        phraseBankItem.tag?.containsNormalized(filterText.removePrefix(":")) == true
                    phraseMatches || initialsMatches || tagMatches
                }
            } && labelMatches
        },
        itemSorter = { _: Unit, list -> list },
    )

    /**
     * Replaces the whole filter set, so any label filters are dropped, including the one set from
     * usage.
     */
    fun findByTag(tag: String) {
        adapter.updateFilter(setOf(PhraseBankFilter.Query(tag)))
    }

    /**
     * Only holds whether the filter panel is shown; nothing here reads it.
     */
    private val _showFilter = MutableStateFlow(false)
    val showFilter: StateFlow<Boolean> = _showFilter.asStateFlow()

    fun changeShowFilterAndOrder(show: Boolean) {
        _showFilter.update { show }
    }

    fun toggleLabel(label: PhraseLabel) {
        val labelFilter = PhraseBankFilter.Label(label)
        val filters = adapter.filter.value
        // Other filters, such as the query, are kept; e.g. {Query("a"), Label(X)} with X toggled
        // becomes {Query("a")}.
        changeFilter(if (labelFilter in filters) filters - labelFilter else filters + labelFilter)
    }

    /**
     * Mode and selection are separate flows: toggleSelection works whether or not the mode is on.
     */
    private val _isInSelectionMode = MutableStateFlow(false)
    private val _selectedIds = MutableStateFlow<Set<Uuid>>(emptySet())
    val selectedIds: StateFlow<Set<Uuid>> = _selectedIds.asStateFlow()

    fun isInSelectionMode(): StateFlow<Boolean> = _isInSelectionMode.asStateFlow()

    fun enterSelectionMode() {
        _isInSelectionMode.update { true }
    }

    /**
     * Leaving selection mode also forgets the selection.
     */
    fun exitSelectionMode() {
        _isInSelectionMode.update { false }
        _selectedIds.update { emptySet() }
    }

    fun toggleSelection(id: Uuid) {
        _selectedIds.update { ids -> if (id in ids) ids - id else ids + id }
    }

    /**
     * Drops from the selection the phrases the list no longer shows, e.g. after a delete or a new
     * filter.
     */
    fun onListStatusChanged(status: FilteredListAdapter.ListStatus<PhraseBankItem, Set<PhraseBankFilter>, Unit, Unit>) {
        // Statuses other than Success and Empty return early and leave the selection untouched.
        val shownIds = when (status) {
            is FilteredListAdapter.ListStatus.Success -> status.itemList.map { it.id }.toSet()
            is FilteredListAdapter.ListStatus.Empty -> emptySet()
            else -> return
        }
        // E.g. a selection {a, b} with {b, c} shown becomes {b}.
        _selectedIds.update { ids -> ids intersect shownIds }
    }

    /**
     * With no replay, messages emitted while nothing collects are lost; the buffer of 8 lets emit
     * return without waiting on a slow collector.
     */
    private val _snackbarMessages = MutableSharedFlow<AppNotificationContent>(extraBufferCapacity = 8)
    val snackbarMessages: SharedFlow<AppNotificationContent> = _snackbarMessages.asSharedFlow()

    /**
     * Gives every selected phrase exactly the chosen labels, replacing the ones it had.
     */
    fun applyLabelsToSelected(labels: Set<PhraseLabel>) {
        // The ids are read before launching, so selection changes made while saving don't alter
        // this run.
        val ids = _selectedIds.value
        screenModelScope.launch {
            // Only selected phrases still present in allItems are saved, one after another, as V2;
            // count tallies the failed saves.
            val failed = adapter.allItems.value
                .filter { it.id in ids }
                .map { it.toV2() }
                .count { item ->
                    userPhraseBankHandler.savePhrase(item.id, item.phrase, item.tag, labels.toList()).isFailure
                }
            if (failed > 0) showError(getString(Res.string.failed_to_save_phrase))
            // Selection mode is left whether or not any save failed, and one message covers every
            // failure.
            exitSelectionMode()
        }
    }

    fun deleteSelected() {
        val ids = _selectedIds.value
        screenModelScope.launch {
            // Deletes every selected id in turn, including ids the list no longer holds, and
            // counts the failures.
            val failed = ids.count { id -> userPhraseBankHandler.deletePhrase(id).isFailure }
            if (failed > 0) showError(getString(Res.string.failed_to_delete_phrase))
            exitSelectionMode()
        }
    }

    /**
     * Suspends only while the flow's buffer is full and a collector is still behind.
     */
    private suspend fun showError(message: String) {
        _snackbarMessages.emit(AppNotificationContent(AppSnackbarVisuals(message)))
    }

}

/**
 * First letter of every word of the phrase, e.g. "normal sinus rhythm" gives "nsr", so a phrase can
 * be found by typing its initials.
 */
private fun String.extractInitials(): String =
    split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString("") { it.first().toString() }
