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
import vet.inpulse.app.shared.auth.AuthenticationState
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.absolute
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterInfoDTO

class TelemedicineCenterDetailsViewModel(private val centerId: Uuid) : ScreenModel, KoinComponent, NotificationProducer<TelemedicineCenterDetailsNotification> by DefaultNotificationProducer() {

    private val api by inject<IncloudApi>()
    private val logger = appLogModule.getLogger(this::class)
    private val dataSyncApi by inject<DataSyncApi>()
    private val settings by inject<InpulseSettings>()
    private val authManager by inject<AuthenticationManager>()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _centerInfo = MutableStateFlow<IncloudTelemedicineCenterInfoDTO?>(null)
    val centerInfo = _centerInfo.asStateFlow()

    private val _logoState = MutableStateFlow<LogoState>(LogoState.NoLogo)
    val logoState = _logoState.asStateFlow()

    val isAdmin = authManager
        .currentAuthentication
        .map { it is AuthenticationState.Authorized && it.venueUser.isAdmin }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    val hasPremiumPrivileges = _centerInfo
        .map { it?.hasPremiumPrivileges == true }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    init {
        loadData()
    }

    fun loadData() {
        screenModelScope.launch {
            // Drops overlapping calls while a fetch is running; the check and the set run in the
            // same coroutine on the scope's dispatcher before any suspension.
            if (_isLoading.value) return@launch

            try {
                _isLoading.value = true

                // A failed fetch leaves the previous center info and logo untouched; a center
                // without orgImage also leaves the logo state as it was.
                api.fetchTelemedicineCenterInfo(centerId).success?.let { center ->
                    _centerInfo.emit(center)
                    center.orgImage?.let { image ->
                        _logoState.emit(LogoState.Ready(image))
                    }
                }
            } finally {
                // Reset in finally so a thrown error or cancellation never leaves the screen stuck
                // in loading.
                _isLoading.value = false
            }
        }
    }

    fun confirmChangeLogo(selectedFile: PlatformFile) {
        // Both flows start Eagerly with false, so until the auth state and center info arrive
        // every logo change is ignored silently.
        if (!isAdmin.value || !hasPremiumPrivileges.value) return

        screenModelScope.launch {
            // 1024 * 1024 * 8L is 8,388,608 bytes; a file of exactly that size is already
            // rejected, so only files strictly under 8 MiB are uploaded.
            if (selectedFile.size() >= 1024 * 1024 * 8L) {
                emitNotification(TelemedicineCenterDetailsNotification.Error("Размер файла должен быть не более 8 МБ"))
                return@launch
            }
            // An upload or replace already in progress keeps its state, so a second selection does
            // not overwrite the file being shown; a Ready logo keeps its url so the old image
            // stays visible while the new one is replaced.
            _logoState.update { state ->
                when (state) {
                    LogoState.NoLogo,
                    is LogoState.Failed -> {
                        LogoState.Uploading(selectedFile)
                    }
                    is LogoState.Ready -> {
                        LogoState.Replacing(url = state.url, newFile = selectedFile)
                    }
                    is LogoState.Replacing,
                    is LogoState.Uploading -> state
                }
            }

            // The existence check runs after the state switch, so a missing file leaves the logo
            // in Uploading or Replacing until a later state change.
            if (!selectedFile.exists()) {
                emitNotification(TelemedicineCenterDetailsNotification.Error("Файл отсутствует. Повторите попытку"))
                return@launch
            }

            dataSyncApi.uploadFileToLocalStorage(selectedFile).success?.let { url ->
                updateOrgImageOnBackend(url.urlOnServer)
            } ?: run {
                logger.e { "Failed to upload file to server: $selectedFile" }
                // If the file still exists the state resets to NoLogo, even when a logo was Ready
                // before; only a file that vanished during upload yields Failed.
                _logoState.update {
                    if (selectedFile.exists()) {
                        LogoState.NoLogo
                    } else LogoState.Failed(Exception("Failed to upload file to server"))
                }
                emitNotification(TelemedicineCenterDetailsNotification.FailedToUploadLogo)
            }
        }
    }

    private suspend fun updateOrgImageOnBackend(url: String) {
        val result = api.updateTelemedicineCenterImage(centerId = centerId, imageUrl = url)

        result.success?.let {
            _logoState.update {
                LogoState.Ready(url = url)
            }
        }

        // Success and error are checked separately; when neither is set the state stays in
        // Uploading or Replacing.
        result.error?.let { error ->
            logger.e { "Error updating telemedicine image url: ${error.message}" }
            _logoState.update { LogoState.Failed(Exception(error.message)) }
        }
    }

    fun removeLogo() {
        if (!isAdmin.value || !hasPremiumPrivileges.value) return

        screenModelScope.launch {
            // A null url clears the image on the backend; on error the current logo state is kept
            // and only a notification is emitted.
            val result = api.updateTelemedicineCenterImage(centerId = centerId, imageUrl = null)

            result.success?.let {
                _logoState.update { LogoState.NoLogo }
            }

            result.error?.let { error ->
                logger.e { "Error to remove logo: ${error.message}" }
                emitNotification(TelemedicineCenterDetailsNotification.FailedToDeleteLogo)
            }
        }
    }

    suspend fun writeEncodedImage(bytesEncoded: ByteArray, extension: String): Path =
        withContext(AppDispatchers.io) {
            // A random Uuid file name keeps concurrent writes in the cache directory from
            // overwriting each other.
            val path = settings.cacheData.resolve("${Uuid.random()}.$extension")
            settings.fileSystem.sink(path).buffer().use {
                it.write(bytesEncoded)
            }
            path.absolute(settings.fileSystem)
        }
}
