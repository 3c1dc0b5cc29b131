/*
 * Screen model for a telemedicine center details screen. It loads the center's info and logo,
 * works out whether the current user may change the logo, and handles choosing, checking, saving
 * and removing that logo. Construction starts the first load. The loaded info feeds
 * hasPremiumPrivileges, and the session's authentication feeds isAdmin. Both flags gate the logo
 * actions, which report results through the logo state flow and the notifications.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.exists
import io.github.vinceglb.filekit.size
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path
import okio.buffer
import okio.use
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.absolute
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterInfoDTO
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.cloud.auth.RoleInTelemedicineCenter

class TelemedicineCenterDetailsViewModel(internal val centerId: Uuid) : ScreenModel, KoinComponent, NotificationProducer<TelemedicineCenterDetailsNotification> by DefaultNotificationProducer<TelemedicineCenterDetailsNotification>() {

    internal val api by inject<IncloudApi>()
    internal val logger = appLogModule.getLogger(this::class)
    internal val dataSyncApi by inject<DataSyncApi>()
    private val settings by inject<InpulseSettings>()
    internal val authManager by inject<AuthenticationManager>()

    internal val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    internal val _centerInfo = MutableStateFlow<IncloudTelemedicineCenterInfoDTO?>(null)
    val centerInfo = _centerInfo.asStateFlow()

    internal val _logoState = MutableStateFlow<LogoState>(LogoState.NoLogo)
    val logoState = _logoState.asStateFlow()

    /**
     * The flag is true only for a Valid authentication that lists this center, matched by its id
     * string, with a role of at least ADMIN. It starts eagerly at false, so it reads false until
     * the first authentication value is mapped.
     */
    val isAdmin = authManager
        .currentAuthentication
        .map {
            (it as? Authentication.Valid)?.telemedicineCenters
                ?.firstOrNull { center -> center.id == centerId.toString() }
                ?.role?.atLeast(RoleInTelemedicineCenter.ADMIN) ?: false
        }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /**
     * This stays false while the center info is still null, so logo actions are ignored until a
     * load succeeds.
     */
    val hasPremiumPrivileges = _centerInfo
        .map { it?.hasPremiumPrivileges == true }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    init {
        loadData()
    }

    fun loadData() {
        screenModelScope.launch {
            // A call made while a load is running returns without starting a second request.
            if (_isLoading.value) return@launch

            try {
                _isLoading.value = true

                // If the request fails or has no center, the current info and logo are kept.
                api.getTelemedicineCenterInfo(centerId).success?.telemedicineCenter?.let { center ->
                    _centerInfo.emit(center)
                    // A center without an image URL leaves the logo state unchanged instead of
                    // resetting it to NoLogo.
                    center.imageUrl?.let { image ->
                        _logoState.emit(LogoState.Ready(image))
                    }
                }
            } finally {
                // This runs in finally, so the flag is cleared even when the request throws or the
                // coroutine is cancelled. Without it, later loads would be blocked.
                _isLoading.value = false
            }
        }
    }

    fun confirmChangeLogo(selectedFile: PlatformFile) {
        // These read the current flag values, so a call made before both flags turn true does
        // nothing and gives no notification.
        if (!isAdmin.value || !hasPremiumPrivileges.value) return

        screenModelScope.launch {
            // The limit is 8 × 1024 × 1024 = 8,388,608 bytes. Because the check uses >=, a file of
            // exactly that size is also rejected.
            if (selectedFile.size() >= 1024 * 1024 * 8L) {
                emitNotification(TelemedicineCenterDetailsNotification.Error("Размер файла должен быть не более 8 МБ"))
                return@launch
            }
            // A missing file is reported before any upload starts, leaving the logo state as it
            // was.
            if (!selectedFile.exists()) {
                emitNotification(TelemedicineCenterDetailsNotification.Error("Файл отсутствует. Повторите попытку"))
                return@launch
            }

            // The upload reports its progress through the logo state and saves the new image url
            // on the backend once it completes.
            uploadLogo(selectedFile)
        }
    }

    /**
     * A success publishes the URL as Ready. An error is logged and becomes Failed. If the result
     * has neither, the logo state is left as it was.
     */
    internal suspend fun updateOrgImageOnBackend(url: String) {
        val result = api.updateTelemedicineCenterImage(telemedicineCenterId = centerId, imageUrl = url)

        result.success?.let {
            _logoState.update {
                LogoState.Ready(url = url)
            }
        }

        result.error?.let { error ->
            logger.e { "Error updating telemedicine image url: ${error.message}" }
            _logoState.update { LogoState.Failed(Exception(error.message)) }
        }
    }

    fun removeLogo() {
        if (!isAdmin.value || !hasPremiumPrivileges.value) return

        screenModelScope.launch {
            // Sending a null URL clears the image. On error the logo state is kept and only a
            // notification is emitted.
            val result = api.updateTelemedicineCenterImage(telemedicineCenterId = centerId, imageUrl = null)

            result.success?.let {
                _logoState.update { LogoState.NoLogo }
            }

            result.error?.let { error ->
                logger.e { "Error to remove logo: ${error.message}" }
                emitNotification(TelemedicineCenterDetailsNotification.FailedToDeleteLogo)
            }
        }
    }

    /**
     * Writes the bytes on the IO dispatcher to a new random-named file in the cache directory and
     * returns its absolute path. The use block closes the sink even if the write throws.
     */
    suspend fun writeEncodedImage(bytesEncoded: ByteArray, extension: String): Path =
        withContext(AppDispatchers.io) {
            val path = settings.cacheData.resolve("${Uuid.random()}.$extension")
            settings.fileSystem.sink(path).buffer().use {
                it.write(bytesEncoded)
            }
            path.absolute(settings.fileSystem)
        }
}
