/*
 * Shows one cardiologist's membership in a telemedicine center and lets the user change that
 * cardiologist's permission or remove them. On creation it fetches the center's cardiologist list,
 * picks out both the target and the signed-in user, and seeds a draft permission from the target's
 * admin flag. The UI edits the draft through onPermissionSelected, hasChanges compares the draft
 * with the loaded value, and savePermissionChanges sends it and reloads on success. Outcomes reach
 * the UI as notifications, and isLoading is raised while each request runs.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.EditUserPermissionInTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudCardiologistDTO
import vet.inpulse.core.client.apis.incloud.RemoveCardiologistFromTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.TelemedicineCenterUserPermissionType
import kotlin.uuid.Uuid

/**
 * centerId and cardioId are fixed for the model's lifetime, and every API call targets this pair.
 */
class TelemedicineCardiologistDetailViewModel(
    private val centerId: Uuid,
    private val cardioId: Uuid
) : ScreenModel, KoinComponent,
    NotificationProducer<TelemedicineCardiologistDetailNotification> by DefaultNotificationProducer<TelemedicineCardiologistDetailNotification>() {

    private val api: IncloudApi by inject()
    private val authManager: AuthenticationManager by inject()
    private val logger = appLogModule.getLogger(this::class)

    private val _cardiologist = MutableStateFlow<IncloudCardiologistDTO?>(null)
    val cardiologist: StateFlow<IncloudCardiologistDTO?> = _cardiologist.asStateFlow()

    private val _draftPermission = MutableStateFlow<TelemedicineCenterUserPermissionType?>(null)
    val draftPermission: StateFlow<TelemedicineCenterUserPermissionType?> = _draftPermission.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Set only by loadData from the signed-in user's entry in the center list. It stays false
     * until a load completes, or when that user is not in the list, so admin-only actions are
     * refused meanwhile.
     */
    private val _isAdmin = MutableStateFlow(false)

    /**
     * Compares the signed-in user's id with cardioId in string form. Eager sharing keeps the value
     * current, so removeCardiologist can read it synchronously.
     */
    val isCurrentUser: StateFlow<Boolean> = authManager.currentUserId
        .map { it == cardioId.toString() }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /**
     * False while either side is still null. Example: the loaded cardiologist has isAdmin true
     * (ADMIN) and the draft is USER, so this is true. Selecting ADMIN again makes it false.
     */
    val hasChanges: StateFlow<Boolean> =
        combine(_cardiologist, _draftPermission) { cardio, draft ->
            if (cardio == null || draft == null) return@combine false
            val realPermission = if (cardio.isAdmin) TelemedicineCenterUserPermissionType.ADMIN
            else TelemedicineCenterUserPermissionType.USER
            draft != realPermission
        }
            .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    init {
        loadData()
    }

    private fun loadData() {
        screenModelScope.launch {
            _isLoading.update { true }

            // Read once before the request, so a user switch during the call is not reflected in
            // _isAdmin.
            val currentUserId = authManager.currentUserId.value

            val result = api.getCardiologistsFromTelemedicineCenter(centerId)

            // If cardioId is absent from the list, the previously loaded cardiologist and draft
            // are left as they were.
            result.success?.let { list ->
                val targetCardio = list.find { it.id == cardioId }
                if (targetCardio != null) {
                    _cardiologist.update { targetCardio }
                    resetDraftToRealValue(targetCardio)
                }

                val me = list.find { it.id.toString() == currentUserId }
                _isAdmin.update { me?.isAdmin ?: false }
            }

            result.error?.let { error ->
                logger.e { "Failed to load cardiologists: ${error.message}" }
                emitNotification(TelemedicineCardiologistDetailNotification.FailedToLoad)
            }
            // Runs after both branches, so the flag clears on success and on failure alike.
            _isLoading.update { false }
        }
    }

    fun onPermissionSelected(type: TelemedicineCenterUserPermissionType) {
        _draftPermission.update { type }
    }

    fun savePermissionChanges() {
        // Checked before launching, against the admin flag from the last completed load.
        if (!_isAdmin.value) {
            emitNotification(TelemedicineCardiologistDetailNotification.NotAnAdmin)
            return
        }

        // Nothing is sent until a load has seeded the draft.
        val targetPermission = _draftPermission.value ?: return

        screenModelScope.launch {
            _isLoading.update { true }

            val result =
                api.editUserPermissionInTelemedicineCenter(centerId, cardioId, targetPermission)

            result.success?.let {
                emitNotification(TelemedicineCardiologistDetailNotification.PermissionUpdated)
                // Reloading fetches the new isAdmin, which re-seeds the draft so that hasChanges
                // falls back to false.
                loadData()
            }

            (result.error as? ApiError.EndpointError)?.cause?.let { error ->
                when (error) {
                    // Only endpoint errors carry a typed cause. Other failures skip this mapping
                    // and are only logged below.
                    EditUserPermissionInTelemedicineCenterError.InvalidPermission -> emitNotification(
                        TelemedicineCardiologistDetailNotification.InvalidPermission
                    )

                    EditUserPermissionInTelemedicineCenterError.LastAdmin -> emitNotification(
                        TelemedicineCardiologistDetailNotification.LastAdmin
                    )

                    EditUserPermissionInTelemedicineCenterError.TelemedicineCenterNotFound -> emitNotification(
                        TelemedicineCardiologistDetailNotification.CenterNotFound
                    )

                    EditUserPermissionInTelemedicineCenterError.UserNotInTelemedicineCenter -> emitNotification(
                        TelemedicineCardiologistDetailNotification.UserNotInCenter
                    )
                }
            }
            // Any error, typed or not, is logged and the draft reverts to the last loaded
            // permission, which clears hasChanges.
            result.error?.let { error ->
                logger.e { "Failed to save permission: ${error.message}" }
                resetDraftToRealValue(_cardiologist.value)
            }
            _isLoading.update { false }
        }
    }

    fun removeCardiologist(onSuccess: () -> Unit) {
        // A non-admin passes this check when removing themselves, because isCurrentUser is also
        // accepted.
        if (!_isAdmin.value && !isCurrentUser.value) {
            emitNotification(TelemedicineCardiologistDetailNotification.NotAnAdmin)
            return
        }

        screenModelScope.launch {
            _isLoading.update { true }

            val result = api.removeCardiologistFromTelemedicineCenter(centerId, cardioId)

            result.success?.let {
                // Runs before the notification and the callback whenever the signed-in user
                // removed their own membership.
                if (isCurrentUser.value) {
                    authManager.refreshToken()
                }

                emitNotification(TelemedicineCardiologistDetailNotification.CardiologistRemoved)
                // Invoked only on success, from inside the coroutine. A failed removal leaves the
                // caller's screen untouched.
                onSuccess()
            }

            (result.error as? ApiError.EndpointError)?.cause?.let { error ->
                when (error) {
                    RemoveCardiologistFromTelemedicineCenterError.CardiologistNotFound -> emitNotification(
                        TelemedicineCardiologistDetailNotification.CardiologistNotFound
                    )
                }
            }

            // Unlike a failed save, a failed removal changes no local state.
            result.error?.let { error ->
                logger.e { "Failed to remove cardiologist: ${error.message}" }
            }
            _isLoading.update { false }
        }
    }

    /**
     * Maps the boolean isAdmin to the two-value permission type, the same mapping hasChanges uses.
     * A null input leaves the draft untouched.
     */
    private fun resetDraftToRealValue(dto: IncloudCardiologistDTO?) {
        if (dto == null) return

        val realPermission = if (dto.isAdmin) TelemedicineCenterUserPermissionType.ADMIN
        else TelemedicineCenterUserPermissionType.USER
        _draftPermission.update { realPermission }
    }
}
