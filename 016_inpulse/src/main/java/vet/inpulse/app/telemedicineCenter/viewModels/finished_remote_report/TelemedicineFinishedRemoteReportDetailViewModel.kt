/*
 * Exposes a finished remote report's favorite flag as screen state and lets the user toggle it
 * through the telemedicine service. isFavorite follows the base model's reportRequestDTO flow,
 * collected eagerly in screenModelScope and starting at false. toggleFavorite uses a busy flag to
 * ignore repeat calls and does not change isFavorite itself.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report

import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportNotification
import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportViewModel

class TelemedicineFinishedRemoteReportDetailViewModel(incloudTelemedReportRequestDTOId: Uuid) :
    BaseTelemedicineRemoteReportViewModel(incloudTelemedReportRequestDTOId) {

    /** Mirrors `IncloudTelemedicineReportRequestDTO.isFavorite`. */
    val isFavorite: StateFlow<Boolean> = reportRequestDTO
        .map { it?.isFavorite == true }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /**
     * True only while a toggle request is running, so the screen can show progress and repeat
     * calls are dropped.
     */
    private val _isTogglingFavorite = MutableStateFlow(false)
    val isTogglingFavorite: StateFlow<Boolean> = _isTogglingFavorite.asStateFlow()

    /**
     * Toggles the favorite flag of the report. Local state is not updated here;
     * a failure is reported as a notification.
     */
    fun toggleFavorite() {
        // Does nothing until the report request has loaded.
        val current = reportRequestDTO.value ?: return
        // Ignores a call while an earlier toggle is still running.
        if (_isTogglingFavorite.value) return
        screenModelScope.launch {
            _isTogglingFavorite.value = true
            try {
                telemedService.toggleReportRequestFavorite(current.id).error?.let { err ->
                    emitNotification(BaseTelemedicineRemoteReportNotification.FailedToToggleFavorite(err))
                }
            } finally {
                // Runs even if the call throws or the coroutine is cancelled, so the busy flag
                // never stays true.
                _isTogglingFavorite.value = false
            }
        }
    }
}
