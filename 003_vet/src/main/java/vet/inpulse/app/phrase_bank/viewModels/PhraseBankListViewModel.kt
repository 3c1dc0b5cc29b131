package vet.inpulse.app.phrase_bank.viewModels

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

class PhraseBankListViewModel :
    BaseListViewModel<Uuid, PhraseBankItem, String, Unit, Unit>() {

    /**
     * Resolved on first use, not at construction, so the view model can be created before login; a
     * missing valid authentication then fails on first access rather than at creation.
     */
    private val userPhraseBankHandler: UserPhraseBankHandler by lazy {
        // The handler is scoped to the id of the current valid authentication.
        val auth = (get<AuthenticationManager>().currentAuthentication.value as? Authentication.Valid)
            ?: throw IllegalArgumentException("UserPhraseBankHandler requires a valid authentication to be initialized")
        get<UserPhraseBankHandler> {
            parametersOf(auth.id)
        }
    }
    /**
     * An empty initial filter text leaves the list unfiltered by default.
     */
    override val adapter: FilteredListAdapter<PhraseBankItem, String, Unit, Unit> = FilteredListAdapter(
        scope = screenModelScope,
        defaultFilter = "",
        defaultSorter = Unit,
        itemLoader = { _, _ ->
            userPhraseBankHandler.getPhrases()
        },
        itemFilter = { filterText, phraseBankItem ->
            val phraseMatches = phraseBankItem.phrase.containsNormalized(filterText)
            val initialsMatches = phraseBankItem.phrase.extractInitials()
                .containsNormalized(filterText)
            when (phraseBankItem) {
                is PhraseBankItem.V1 -> {
                    // A leading ':' in the filter is ignored when matching tags
                    val tagMatches =
                        phraseBankItem.tag?.containsNormalized(filterText.removePrefix(":")) == true
                    // An item is kept if the filter text appears in the phrase, its initials or
                    // its tag.
                    phraseMatches || initialsMatches || tagMatches
                }
                is PhraseBankItem.V2 -> {
                    val tagMatches =
                        phraseBankItem.tag?.containsNormalized(filterText.removePrefix(":")) == true
                    phraseMatches || initialsMatches || tagMatches
                }
            }
        },
        itemSorter = { _: Unit, list -> list },
    )

    /**
     * Reuses the text filter, so matches can also come from phrases or initials and not only from
     * tags.
     */
    fun findByTag(tag: String) {
        adapter.updateFilter(tag)
    }

}

/**
 * First letter of every word of the phrase, e.g. "normal sinus rhythm" gives "nsr", so a phrase can
 * be found by typing its initials.
 */
private fun String.extractInitials(): String =
    split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString("") { it.first().toString() }
