package vet.inpulse.app.phrase_bank.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.phrase_bank.service.UserPhraseBankHandler
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel
import kotlin.uuid.Uuid

/**
 * Edits one phrase of the user's phrase bank. An id that is not in the bank yet stands for a new
 * phrase, which starts empty and, when opened for a given [usage], already carries that label.
 */
class PhraseBankDetailViewModel(
    private val phraseId: Uuid,
    private val usage: PhraseLabel?,
    notificationProducer: NotificationProducer<PhraseBankDetailNotification> = DefaultNotificationProducer(),
) : ScreenModel,
    KoinComponent,
    NotificationProducer<PhraseBankDetailNotification> by notificationProducer {

    // Scoped to the id of the current valid authentication, like the phrase list.
    private val userPhraseBankHandler: UserPhraseBankHandler by lazy {
        val auth = (get<AuthenticationManager>().currentAuthentication.value as? Authentication.Valid)
            ?: throw IllegalArgumentException("UserPhraseBankHandler requires a valid authentication to be initialized")
        get<UserPhraseBankHandler> {
            parametersOf(auth.id)
        }
    }

    private val _phraseText = MutableStateFlow("")
    val phraseText: StateFlow<String> = _phraseText.asStateFlow()

    private val _phraseTag = MutableStateFlow("")
    val phraseTag: StateFlow<String> = _phraseTag.asStateFlow()

    private val _phraseLabels = MutableStateFlow(listOfNotNull(usage))
    val phraseLabels: StateFlow<List<PhraseLabel>> = _phraseLabels.asStateFlow()

    // The phrase as it is stored; null while it has never been saved.
    private val storedPhrase = MutableStateFlow<PhraseBankItem.V2?>(null)

    private val otherPhrases: StateFlow<List<PhraseBankItem.V2>> =
        userPhraseBankHandler.getPhrases()
            .map { phrases -> phrases.filter { it.id != phraseId } }
            .stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())

    // Ids of phrases saved from this screen, one per successful save.
    private val _savedPhraseIds = MutableSharedFlow<Uuid>(extraBufferCapacity = 1)
    val savedPhraseIds: SharedFlow<Uuid> = _savedPhraseIds.asSharedFlow()

    val validationState: StateFlow<PhraseBankDetailValidationState> =
        combine(_phraseText, _phraseTag, _phraseLabels, otherPhrases) { text, tag, labels, others ->
            PhraseBankDetailValidationState(
                phraseIsEmpty = text.isBlank(),
                // Tags are how phrases are typed in quickly, so two phrases cannot share one.
                tagAlreadyExists = tag.isNotBlank() && others.any { it.tag.equals(tag.trim(), ignoreCase = true) },
                labelsAreEmpty = labels.isEmpty(),
            )
        }.stateIn(screenModelScope, SharingStarted.Eagerly, PhraseBankDetailValidationState())

    val hasChanges: StateFlow<Boolean> =
        combine(_phraseText, _phraseTag, _phraseLabels, storedPhrase) { text, tag, labels, stored ->
            if (stored == null) {
                text.isNotEmpty() || tag.isNotEmpty() || labels != listOfNotNull(usage)
            } else {
                text != stored.phrase || tag != stored.tag.orEmpty() || labels.toSet() != stored.labels.toSet()
            }
        }.stateIn(screenModelScope, SharingStarted.Eagerly, false)

    private val persisted: StateFlow<Boolean> = storedPhrase
        .map { it != null }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    init {
        screenModelScope.launch {
            runCatching { userPhraseBankHandler.getPhrases().first() }
                .onSuccess { phrases ->
                    phrases.firstOrNull { it.id == phraseId }?.let { stored ->
                        storedPhrase.update { stored }
                        _phraseText.update { stored.phrase }
                        _phraseTag.update { stored.tag.orEmpty() }
                        _phraseLabels.update { stored.labels }
                    }
                }
                .onFailure { emitNotification(PhraseBankDetailNotification.FailedToLoad) }
        }
    }

    fun isPersisted(): StateFlow<Boolean> = persisted

    fun updateText(text: String) {
        _phraseText.update { text }
    }

    fun updateTag(tag: String) {
        _phraseTag.update { tag }
    }

    fun updateLabels(labels: List<PhraseLabel>) {
        _phraseLabels.update { labels }
    }

    fun save() {
        val text = _phraseText.value.trim()
        val tag = _phraseTag.value.trim().ifEmpty { null }
        val labels = _phraseLabels.value
        when {
            text.isEmpty() -> return emitNotification(PhraseBankDetailNotification.PhraseIsEmpty)
            labels.isEmpty() -> return emitNotification(PhraseBankDetailNotification.NoLabelSelected)
            // A phrase picked for a usage must carry that usage's label to be offered there.
            usage != null && usage !in labels -> return emitNotification(PhraseBankDetailNotification.InvalidLabel)
        }
        screenModelScope.launch {
            userPhraseBankHandler.savePhrase(phraseId, text, tag, labels)
                .onSuccess {
                    _phraseText.update { text }
                    _phraseTag.update { tag.orEmpty() }
                    storedPhrase.update { stored ->
                        stored?.copy(phrase = text, tag = tag, labels = labels)
                            ?: PhraseBankItem.V2(phraseId, text, tag, labels, 0L, 0L)
                    }
                    _savedPhraseIds.emit(phraseId)
                }
                .onFailure { emitNotification(PhraseBankDetailNotification.FailedToSave) }
        }
    }

    fun delete() {
        // The screen leaves right after asking for the delete, which disposes this model, so the
        // delete must not be cancelled with it.
        screenModelScope.launch(NonCancellable) {
            userPhraseBankHandler.deletePhrase(phraseId)
                .onFailure { emitNotification(PhraseBankDetailNotification.FailedToDelete) }
        }
    }
}
