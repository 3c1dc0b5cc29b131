/*
 * Backs an organization dashboard screen by loading the organization's info and the signed-in
 * user's admin status, and by letting admins replace or remove the organization logo. The UI
 * observes four StateFlows: loading, organization info, logo state and admin flag. Failures reach
 * the UI as emitted notifications. Loading starts from init, and both logo actions check the admin
 * flag first, so they do nothing until loadData has set it. A logo change first uploads the image,
 * with each progress step written into the logo state, and then a backend call stores the uploaded
 * url.
 */
package vet.inpulse.app.root.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.extension
import io.github.vinceglb.filekit.readBytes
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.io.files.Path
import okio.buffer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.root.screens.orgDashboard.orgControlDashboard
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.absolute
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudOrganizationInfoDTO
import okio.BufferedSource
import okio.ByteString
import vet.inpulse.app.shared.utils.uploadImageFromPlatformFile
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.SupportedImageExtension
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.cloud.auth.RoleInOrganization

/**
 * Services are resolved through Koin's inject delegates, and notifications go through the
 * delegated DefaultNotificationProducer, so emitNotification needs no local implementation.
 */
class OrgDashboardControlViewModel(
    private val orgId: Uuid,
) : ScreenModel, KoinComponent, NotificationProducer<OrgDashboardControlNotification> by DefaultNotificationProducer<OrgDashboardControlNotification>()
{
    private val api: IncloudApi by inject()
    private val settings: InpulseSettings by inject()
    private val dataSyncApi: DataSyncApi by inject()
    private val authManager: AuthenticationManager by inject()

    private val logger = orgControlDashboard.getLogger(this@OrgDashboardControlViewModel::class)

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _orgInfo = MutableStateFlow<IncloudOrganizationInfoDTO?>(null)
    val orgInfo = _orgInfo.asStateFlow()

    /**
     * Stays NoLogo until organization info arrives; afterwards upload progress states, Ready or
     * Failed replace it.
     */
    private val _logoState = MutableStateFlow<LogoState>(LogoState.NoLogo)
    val logoState = _logoState.asStateFlow()

    /**
     * False until loadData reads the current authentication, so confirmChangeLogo and removeLogo
     * stay inert for non-admins and during that short window.
     */
    private val _isAdmin = MutableStateFlow(false)
    val isAdmin = _isAdmin.asStateFlow()


    /**
     * Construction immediately launches the load in screenModelScope.
     */
    init {
        loadData()
    }

    private fun loadData() {
        screenModelScope.launch {
            _isLoading.value = true
            // Only organization admins may change or remove the logo
            _isAdmin.value = authManager.isOrgAdmin(orgId)
            api.getOrganizationInfo(orgId)
                .onSuccess { response ->
                    val info = response.organization
                    _orgInfo.value = info
                    // An imageUrl of null maps to NoLogo, while a url such as "x.png" becomes
                    // Ready("x.png").
                    _logoState.update { info.imageUrl?.let { LogoState.Ready(it) } ?: LogoState.NoLogo }
                }
                .onError {
                    logger.e { "Error loading org info: ${it.message}" }
                    emitNotification(OrgDashboardControlNotification.FailedToLoadOrgInfos)
                }
            // Cleared on both success and error, since onError does not throw.
            _isLoading.value = false
        }
    }

    fun confirmChangeLogo(selectedFile: PlatformFile) {
        // Non-admin callers get no feedback; the call simply returns.
        if (!_isAdmin.value) return
        screenModelScope.launch {
            // Upload the image while its progress is shown as the logo state, then point the
            // organization at the uploaded url
            when (
                val result = uploadImageFromPlatformFile(
                    selectedFile,
                    { newState: LogoState -> _logoState.update { newState } },
                    { src: BufferedSource, ext: SupportedImageExtension, size: Long, md5: ByteString ->
                        dataSyncApi.uploadImage(orgId, src, ext, size, md5)
                    }
                )
            ) {
                is UploadProgress.Completed -> updateOrgImageOnBackend(result.url)
                is UploadProgress.Failed -> _logoState.update { LogoState.Failed(result.error) }
                    .also { emitNotification(OrgDashboardControlNotification.FailedToSaveLogo) }
                else -> if (_logoState.value is LogoState.Failed) {
                    // Reached when the upload returned neither Completed nor Failed but the
                    // progress callback had already left a Failed logo state, so the user is still
                    // told that saving failed.
                    emitNotification(OrgDashboardControlNotification.FailedToSaveLogo)
                }
            }
        }
    }

    /**
     * The logo becomes Ready only after the backend accepts the url. A backend error stores Failed
     * with the error message and emits no notification, unlike a failed upload.
     */
    private suspend fun updateOrgImageOnBackend(filepath: String) {
        val request = api.updateOrganizationImage(
            organizationId = orgId,
            imageUrl = filepath,
        )
        request.onSuccess {
            _logoState.update { LogoState.Ready(filepath) }
        }
        request.onError { error ->
            logger.e { "Error updating org image url: ${error.message}" }
            _logoState.update { LogoState.Failed(Exception(error.message)) }
        }
    }

    /**
     * Removal sends a null imageUrl. The logo state changes to NoLogo only on success, and on
     * error it keeps its previous value while a notification is emitted.
     */
    fun removeLogo() {
        if (!_isAdmin.value) return
        screenModelScope.launch {
            val request = api.updateOrganizationImage(
                organizationId = orgId,
                imageUrl = null,
            )
            request.onSuccess {
                _logoState.update { LogoState.NoLogo }
            }
            request.onError {
                println("------------ error to delete = ${it.message} isAdmin = ${_isAdmin.value}")
                emitNotification(OrgDashboardControlNotification.FailedToDeleteLogo)
            }
        }
    }

    /**
     * Writes the bytes to a file named by a fresh random Uuid plus the given extension, for
     * example "png", inside the cache data directory. It returns that file's absolute path as a
     * kotlinx.io Path. The write runs in the screen model scope's context, including its job.
     */
    suspend fun writeEncodedImage(
        bytesEncoded: ByteArray,
        extension: String,
    ) = withContext(screenModelScope.coroutineContext) {
        val path = settings.cacheData.resolve("${Uuid.random()}.$extension")
        settings.fileSystem.sink(path).buffer().use { it.write(bytesEncoded) }
        // The okio path is first made absolute against the settings file system and then rebuilt
        // as a kotlinx.io Path from its string form.
        Path(path.absolute(settings.fileSystem).toString())
    }

    override fun onDispose() {
        super.onDispose()
    }
}

/**
 * Whether the signed-in user is at least an admin of the organization [orgId].
 */
private fun AuthenticationManager.isOrgAdmin(orgId: Uuid): Boolean =
    (currentAuthentication.value as? Authentication.Valid)?.organizations
        ?.firstOrNull { it.id == orgId.toString() }
        ?.role
        ?.atLeast(RoleInOrganization.ADMIN) == true
