/*
 * Keeps the email input, the pending invites and a loading flag as StateFlows. It derives
 * isEmailInvalid and canSendInvite from them eagerly in screenModelScope. Each action launches a
 * coroutine that raises isLoading, calls IncloudApi, and lowers isLoading at the end. A successful
 * send or cancel reloads the pending list. Endpoint error causes that have a matching notification
 * are emitted through the delegated NotificationProducer, and every error is logged. Nothing here
 * loads the list at creation, so the screen must call loadPendingInvites itself.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudInvitesTelemedicineCenterUserDTO
import vet.inpulse.core.client.apis.incloud.InviteUserToTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.RemoveInviteFromTelemedicineCenterError
import kotlin.uuid.Uuid

/**
 * Emitted when the API reports that the email already has an invite, or that the invite being
 * cancelled no longer exists.
 */
sealed interface InviteCardiologistToTelemedicineNotification : AppNotification {
    data object AlreadyInvited : InviteCardiologistToTelemedicineNotification
    data object InviteNotFound : InviteCardiologistToTelemedicineNotification
}

/**
 * Invites cardiologists by email to the telemedicine center [centerId] and lists the invites that
 * are still pending.
 */
class InviteCardiologistToTelemedicineViewModel(
    private val centerId: Uuid
) : ScreenModel, KoinComponent,
    NotificationProducer<InviteCardiologistToTelemedicineNotification> by DefaultNotificationProducer() {

    /**
     * Resolved lazily from Koin on first use.
     */
    private val api: IncloudApi by inject()
    private val logger = appLogModule.getLogger(this::class)

    private val _emailToInvite = MutableStateFlow("")
    val emailToInvite: StateFlow<String> = _emailToInvite.asStateFlow()

    private val _pendingInvites = MutableStateFlow<List<IncloudInvitesTelemedicineCenterUserDTO>>(emptyList())
    val pendingInvites: StateFlow<List<IncloudInvitesTelemedicineCenterUserDTO>> = _pendingInvites.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // An empty field is not reported as invalid
    val isEmailInvalid: StateFlow<Boolean> = _emailToInvite
        .map { email -> email.isNotEmpty() && !email.contains('@') }
        .distinctUntilChanged()
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /**
     * Worked examples: "" gives false; "ana" gives false because it is invalid; "ana@x" gives
     * true, but false while isLoading is true.
     */
    val canSendInvite: StateFlow<Boolean> = combine(
        _emailToInvite,
        isEmailInvalid,
        _isLoading,
    ) { email, emailInvalid, isLoading ->
        email.isNotEmpty() && !emailInvalid && !isLoading
    }.stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /**
     * On success the whole list is replaced. On error the previous list stays and the error is
     * only logged. isLoading drops to false after either outcome.
     */
    fun loadPendingInvites() {
        screenModelScope.launch {
            _isLoading.update { true }
            // The call result carries a success field and an error field, and each branch below
            // runs only if its field is non-null.
            api.getListPendingInvitesTelemedicineCenter(centerId).apply {
                success?.let { response ->
                    _pendingInvites.update { response.invites }
                }
                error?.let { error ->
                    logger.e { "Failed to load pending invites error = ${error.message}" }
                }
            }
            _isLoading.update { false }
        }
    }

    /**
     * The text is stored as typed, with no trimming, and every change re-runs the validity checks.
     */
    fun onEmailChanged(email: String) {
        _emailToInvite.update { email }
    }

    fun sendInvite() {
        // Only the "@" check is repeated here. The non-empty and not-loading conditions exist only
        // in canSendInvite.
        if (isEmailInvalid.value) return

        screenModelScope.launch {
            _isLoading.update { true }
            // Reads the email as it is when the coroutine runs.
            api.createInviteToJoinTelemedicineCenter(centerId, _emailToInvite.value).apply {
                // The field is cleared before reloading. The reload runs in its own coroutine, so
                // it is not awaited here.
                success?.let {
                    _emailToInvite.update { "" }
                    loadPendingInvites()
                }

                (error as? ApiError.EndpointError)?.cause?.let { error ->
                    when (error) {
                        // Only the AlreadyInvited cause becomes a notification. Other causes are
                        // only logged below.
                        InviteUserToTelemedicineCenterError.AlreadyInvited ->
                            emitNotification(InviteCardiologistToTelemedicineNotification.AlreadyInvited)
                    }
                }

                // Runs for every error, including ones already turned into a notification above.
                error?.let { error ->
                    logger.e { "Failed to send invite error = ${error.message}" }
                }
            }
            _isLoading.update { false }
        }
    }

    /**
     * Invites are cancelled by id. A success reloads the list from the server rather than removing
     * the entry locally.
     */
    fun cancelInvite(inviteId: Uuid) {
        screenModelScope.launch {
            _isLoading.update { true }
            api.removeInviteToJoinTelemedicineCenter(centerId, inviteId).apply {
                success?.let {
                    loadPendingInvites()
                }

                (error as? ApiError.EndpointError)?.cause?.let { error ->
                    when (error) {
                        // The invite was already gone on the server. The user is told, and the
                        // error is also logged below.
                        RemoveInviteFromTelemedicineCenterError.InviteNotFound ->
                            emitNotification(InviteCardiologistToTelemedicineNotification.InviteNotFound)
                    }
                }

                error?.let { error ->
                    logger.e { "Failed to cancel invite error = ${error.message}" }
                }
            }
            _isLoading.update { false }
        }
    }
}
