/*
 * Backs a chat conversation screen, fed by coroutines started in `init` that all run in
 * `screenModelScope`. One coroutine streams the channel's messages into `_messagesState`. Another
 * passes channel info to `ChatConversationInfoCollector`, a third debounces scroll positions into
 * `ReadMarkingCollector`, and a fourth, only when a record id is given, follows ECG remote reports
 * through `ReportUrlUpdater`. Each helper receives the view model itself, so it can reach its
 * internal flows, while the UI reads the read-only `StateFlow` views. Sends and edits go through
 * `client` in the same scope, and notifications are delegated to one
 * `DefaultNotificationProducer`.
 */
package vet.inpulse.app.chat.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.chat.chatLogModule
import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.chat.client.StreamChatClient
import vet.inpulse.chat.client.models.StreamChatMessage
import vet.inpulse.chat.client.models.StreamChatMessageStatus
import vet.inpulse.chat.client.models.StreamChatUser
import vet.inpulse.chat.client.models.StreamChatUserInChannel
import vet.inpulse.chat.api.model.dto.StreamChatPrivacySettingsDto
import vet.inpulse.core.client.database.application.ApplicationDBConnector
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Notifications this screen can emit; `Exception` is the one sent when the message stream fails,
 * while `MessageRead` and `Error` carry the channel and message they concern.
 */
sealed interface ChatNotification : AppNotification {
    data class MessageRead(val channelId: String, val message: StreamChatMessage) : ChatNotification
    data class Error(val channelId: String, val message: StreamChatMessage) : ChatNotification
    data object Exception : ChatNotification
}

@Suppress("MemberVisibilityCanBePrivate")
class ChatConversationViewModel(
    private val channelId: String,
    private val recordId: Uuid?
) : ScreenModel, KoinComponent, NotificationProducer<ChatNotification> {
    /**
     * Single producer behind both `emitNotification` and `notifications` at the end of the class.
     */
    private val notificationProducer =
        DefaultNotificationProducer<ChatNotification>()

    internal val logger = chatLogModule.getLogger(this::class)

    /**
     * Koin resolves these lazily through `by inject()`, on first access rather than at
     * construction.
     */
    internal val stringsRepository: StringsRepository by inject()
    internal val client: StreamChatClient by inject()
    internal val staticData: StaticDataDBConnector by inject()
    private val database: ApplicationDBConnector by inject()

    // Chat Information
    internal val _messagesState = MutableStateFlow<List<StreamChatMessage>>(emptyList())
    val messagesState = _messagesState.asStateFlow()

    internal val _userName = MutableStateFlow("")
    val userName = _userName.asStateFlow()
    internal val _userAvatarUrl = MutableStateFlow("")
    /**
     * Defaults to "pt-BR" until another value is written; it goes into the user built in
     * `markMessageReadUpTo`.
     */
    internal val _userLanguage = MutableStateFlow("pt-BR")
    internal val _userInvisible = MutableStateFlow(false)
    internal val _userPrivacySettings = MutableStateFlow<StreamChatPrivacySettingsDto?>(null)
    internal val _userEmail = MutableStateFlow("")
    /**
     * Read only when building the user for read marking.
     */
    private val _userRole = MutableStateFlow("")
    internal val _members = MutableStateFlow<List<StreamChatUserInChannel>>(emptyList())
    val members = _members.asStateFlow()

    internal val _cardiologistName = MutableStateFlow("")
    val cardiologistName = _cardiologistName.asStateFlow()
    internal val _establishmentName = MutableStateFlow("")
    val establishmentName = _establishmentName.asStateFlow()
    internal val _responsibleName = MutableStateFlow("")
    val responsibleName = _responsibleName.asStateFlow()
    internal val _comments = MutableStateFlow("")
    val comments = _comments.asStateFlow()
    internal val _drugsDescription = MutableStateFlow("")
    val drugsDescription = _drugsDescription.asStateFlow()

    internal val _patientName = MutableStateFlow("")
    val patientName = _patientName.asStateFlow()
    internal val _patientOwnerName = MutableStateFlow("")
    val patientOwnerName = _patientOwnerName.asStateFlow()
    internal val _patientGender = MutableStateFlow<Gender?>(null)
    val patientGender = _patientGender.asStateFlow()
    internal val _patientBirthdate = MutableStateFlow<Long?>(null)
    val patientBirthdate = _patientBirthdate.asStateFlow()
    internal val _patientSpecies = MutableStateFlow<PatientSpecies?>(null)
    val patientSpecies = _patientSpecies.asStateFlow()
    internal val _patientBreed = MutableStateFlow<PatientBreed?>(null)
    val patientBreed = _patientBreed.asStateFlow()
    internal val _telemedicineCenter = MutableStateFlow("")
    val telemedicineCenter = _telemedicineCenter.asStateFlow()
    internal val _telemedicineCenterImage = MutableStateFlow("")
    val telemedicineCenterImage = _telemedicineCenterImage.asStateFlow()
    internal val _patientWeight = MutableStateFlow<Float?>(null)
    val patientWeight = _patientWeight.asStateFlow()
    internal val _reportDate = MutableStateFlow<Long?>(null)
    val reportDate = _reportDate.asStateFlow()
    internal val _reportUrl = MutableStateFlow<String?>(null)
    val reportUrl = _reportUrl.asStateFlow()
    /**
     * Latest message id the user scrolled to, consumed in debounced form by the read-marking
     * coroutine.
     */
    private val _readUpToMessageId = MutableStateFlow<String?>(null)
    val readUpToMessageId = _readUpToMessageId.asStateFlow()
    /**
     * Only read here by the success log of `markMessageReadUpTo`.
     */
    internal val _lastReadDate: MutableStateFlow<Instant?> = MutableStateFlow(
        null
    )

    /**
     * `tryEmit` on a `MutableStateFlow` always succeeds, and emitting the id already held is
     * dropped because state flows skip equal values.
     */
    fun onScrolledTo(messageId: String) {
        _readUpToMessageId.tryEmit(messageId)
    }

    init {
        // `catch` swallows the upstream error, so the flow then completes normally, `onCompletion`
        // logs, and no further message updates arrive for this screen.
        screenModelScope.launch {
            client
                .observeMessages(channelId)
                .catch { e ->
                    logger.e { "Error: ${e.message}" }
                    emitNotification(ChatNotification.Exception)
                }.onCompletion {
                    logger.i { "Finished with messages" }
                }.collect { messages ->
                    logger.i { "Received ${messages.size} messages." }
                    // The server list overwrites the local one, including optimistic `Sending`
                    // entries.
                    _messagesState.update { messages }
                }
        }

        screenModelScope.launch {
            client
                .observeChannelInfo(channelId)
                .collect(ChatConversationInfoCollector(this@ChatConversationViewModel))
        }

        // `debounce` is a `FlowPreview` API, hence the opt-in on this launch.
        @OptIn(FlowPreview::class)
        screenModelScope.launch {
            // Only a value left unchanged for 300 ms reaches the collector: ids set at 0, 100 and
            // 250 ms yield just the last one at 550 ms. The initial null also passes through if
            // nothing follows it within 300 ms.
            _readUpToMessageId.debounce(300).collect(ReadMarkingCollector(this@ChatConversationViewModel))
        }

        screenModelScope.launch {
            // Prefill fields for real Data
            if (recordId != null) {
                // `collectLatest` cancels an unfinished `update` call when a newer report list
                // arrives; one `ReportUrlUpdater` instance serves every emission.
                database
                    .observeEcgRemoteReportsFromExam(recordId)
                    .collectLatest(ReportUrlUpdater(this@ChatConversationViewModel, recordId)::update)
            }
        }
    }

    /**
     * The id is generated here and handed to `client.sendTextMessage`, so the optimistic entry can
     * be found again by id if sending fails.
     */
    fun sendTextMessage(messageText: String) {
        val messageId = Uuid.random().toString()
        val currentTime = Clock.System.now()
        // Sent and created timestamps are both set to the local time of sending.
        val sendingMessage = StreamChatMessage(
            messageId,
            _userName.value,
            _userEmail.value,
            messageText,
            client.myselfId,
            null,
            currentTime,
            currentTime,
            StreamChatMessageStatus.Sending
        )
        // Added before the network call so the message shows at once with `Sending` status.
        _messagesState.update { messages ->
            messages + sendingMessage
        }
        screenModelScope.launch {
            try {
                client
                    .sendTextMessage(channelId, messageText, messageId)
            } catch (e: Exception) {
                logger.e { "Error: ${e.message}" }
                _messagesState.update { messages ->
                    messages.map { message ->
                        if (message.id == messageId) {
                            message.copy(status = StreamChatMessageStatus.Error)
                        } else {
                            message
                        }
                    }
                }
            }
        }
    }

    /**
     * The message is removed locally only after the server reports success; on failure the list is
     * left unchanged and the error is just logged.
     */
    fun deleteMessage(messageId: String) {
        screenModelScope.launch {
            client.api.deleteMessage(messageId, true)
                .onSuccess {
                    logger.i { "Message was deleted" }
                    _messagesState.update { messages ->
                        messages.filterNot { message -> message.id == messageId }
                    }
                }
                .onFailure { error ->
                    logger.e { "Error to delete message: ${error.message}" }
                }
        }
    }

    /**
     * A null id returns at once without launching anything.
     */
    fun updateMessage(messageId: String?, updateText: String) {
        messageId ?: return
        screenModelScope.launch {
            UpdateMessageRoutine(updateText, this@ChatConversationViewModel, messageId).updateMessage()
        }
    }

    /**
     * True only when `id` equals the client's own user id.
     */
    fun userIsMe(id: String) = client.myselfId == id

    /**
     * Builds the current user from the state flows' values at call time, with an empty team list.
     */
    fun markMessageReadUpTo(message: StreamChatMessage) {
        val user = StreamChatUser(
            id = client.myselfId,
            name = _userName.value,
            email = _userEmail.value,
            avatarUrl = _userAvatarUrl.value,
            role = _userRole.value,
            language = _userLanguage.value,
            teams = emptyList(),
            privacy_settings = _userPrivacySettings.value
        )
        screenModelScope.launch {
            client.markMessagesReadUpTo(channelId, message.id, user)
                .onSuccess {
                    logger.i {
                        "ChannelId: $channelId. marked the message: ${message.text}. sent at: ${message.sentAt}. read at: ${_lastReadDate.value}"
                    }
                }
                .onFailure { error ->
                    _messagesState.update { messages ->
                        messages.map { messageStatusReset ->
                            if (messageStatusReset.id == message.id) {
                                // On failure the message being marked read, matched by id, is
                                // shown with `Error` status.
                                messageStatusReset.copy(status = StreamChatMessageStatus.Error)
                            } else {
                                messageStatusReset
                            }
                        }
                    }
                    logger.e { "Error to mark message: ${error.message}" }
                }
        }
    }

    /**
     * Forwards to the shared producer, which is what the `catch` in the message stream relies on.
     */
    override fun emitNotification(notification: ChatNotification) =
        notificationProducer.emitNotification(notification)

    override val notifications = notificationProducer.notifications
}
