/*
 * Backs the profile screen of one veterinarian: it loads the stored entity into editable state
 * flows, derives validation, edit permission, link status and unsaved changes from them, and
 * writes them back through the database. createEntityFromFields lays the field values over the
 * loaded entity, or over an empty one with this id, and both hasChanges and save use it. Signature
 * images are uploaded through the organization's data sync API while signatureState tracks
 * progress. When a save leaves the veterinarian linked to the signed-in user, the user's other
 * veterinarians then have their userId cleared.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import cafe.adriel.voyager.core.model.screenModelScope
import io.github.vinceglb.filekit.PlatformFile
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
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
import kotlinx.coroutines.withContext
import okio.Path
import okio.buffer
import org.koin.core.component.get
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.viewModels.BaseProfileViewModel
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.absolute
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.utils.uploadImageFromPlatformFile
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.models.model.RegistrationId
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.shared.utils.toUuid
import vet.inpulse.shared.utils.toUuidOrNull


class VeterinarianProfileViewModel(id: Uuid) :
    BaseProfileViewModel<
        Uuid,
        VeterinarianProfileNotification,
        VeterinarianProfileValidationState,
        Veterinarian>(id) {
    private val settings: InpulseSettings by inject()
    private val authManager: AuthenticationManager by inject()

    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()
    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()
    private val _crmv = MutableStateFlow<String?>(null)
    val crmv: StateFlow<String?> = _crmv.asStateFlow()
    private val _phone = MutableStateFlow("")
    val phone: StateFlow<String> = _phone.asStateFlow()
    /**
     * Shown only: it is set from the loaded entity, and createEntityFromFields does not set it, so
     * the copy keeps the stored value.
     */
    private val _syncError = MutableStateFlow<String?>(null)
    val syncError: StateFlow<String?> = _syncError.asStateFlow()
    private val _signatureState = MutableStateFlow<LogoState>(LogoState.NoLogo)
    val signatureState = _signatureState.asStateFlow()

    /**
     * The user that claims this veterinarian, or null if unclaimed; it comes from the loaded
     * entity, changes through linkVeterinarianToMyUser and is written back on save.
     */
    private val _veterinarianUserId = MutableStateFlow<Uuid?>(null)

    // A veterinarian that no user has claimed can be edited by anyone; a claimed one only by the
    // user it is linked to.
    val canEdit = combine(
        authManager.currentUserId, _veterinarianUserId
    ) { currentUserId, vetUserId ->
        vetUserId == null || currentUserId?.toUuidOrNull() == vetUserId
    }.stateIn(
        scope, SharingStarted.Eagerly, false
    )

    /**
     * False while nobody is signed in; otherwise the two-argument check decides. save reads this
     * value after a write to decide whether the user's other veterinarians get unlinked.
     */
    val isVeterinarianLinkedToMyUser = combine(
        authManager.currentUserId, _veterinarianUserId
    ) { currentUserId, vetUserId ->
        currentUserId?.let { isVeterinarianLinkedToMyUser(it, vetUserId) } ?: false
    }.stateIn(
        scope, SharingStarted.Eagerly, false
    )

    /**
     * distinctUntilChanged lets the transform run only when a validity flag flips; until then the
     * default state holds, and save refuses to write while it is not valid.
     */
    override val validationState: StateFlow<@JvmSuppressWildcards VeterinarianProfileValidationState> =
        combine(
            NameInvalidFlow(name).distinctUntilChanged(),
            EmailInvalidFlow(email).distinctUntilChanged(),
        ) { isNameInvalid, isEmailInvalid ->
            VeterinarianProfileValidationStateTransform()(isNameInvalid, isEmailInvalid)
        }.stateIn(
            scope, SharingStarted.Eagerly, VeterinarianProfileValidationState()
        )

    /**
     * Any of the seven flows emitting recomputes the comparison. With no stored entity the right
     * side is null, so a new veterinarian always counts as changed.
     */
    override val hasChanges = combine(
        originalEntity, _name, _crmv, _email, _phone, _signatureState, _veterinarianUserId
    ) { _ ->
        createEntityFromFields().withIgnoredFields() != originalEntity.value
            ?.withIgnoredFields()
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Fed only by the collector in init and read by save as the list to unlink.
     */
    private val veterinariansFromUser = MutableStateFlow<List<Veterinarian>>(emptyList())
    /**
     * Exposes just the count, for example 2 when the user claims two other veterinarians.
     */
    val veterinariansLinkedToUser = veterinariansFromUser.map { it.size }.stateIn(
        scope, SharingStarted.Eagerly, 0
    )

    init {
        scope.launch { loadProfile() }
        scope.launch {
            // The veterinarians already claimed by the signed-in user, other than this one; a save
            // that links this veterinarian to the user unlinks them.
            authManager.currentUserId.collect { userId ->
                veterinariansFromUser.value = userId?.toUuidOrNull()
                    ?.let { database.loadVeterinariansFromUser(it).getOrNull() }
                    ?.filter { it.id != id }
                    ?: emptyList()
            }
        }
    }

    /**
     * Fills the fields from the stored veterinarian; with none stored the fields keep their empty
     * defaults, and a failed load is reported.
     */
    private suspend fun loadProfile() {
        // The flag is cleared below on success and on failure alike, because onFailure only emits
        // a notification and does not throw.
        _loading.update { true }
        database.loadVeterinarian(id)
            .onSuccess { vet ->
                if (vet != null) {
                    originalEntity.update { vet }
                    _name.update { vet.name }
                    _email.update { vet.email.orEmpty() }
                    _crmv.update { vet.professionalRegistration?.value }
                    _phone.update { vet.phoneNumbers.firstOrNull().orEmpty() }
                    _syncError.update { vet.syncError }
                    // A stored URL means the signature is already uploaded, so it starts as Ready
                    // rather than NoLogo.
                    _signatureState.update { vet.signatureUrl?.let { LogoState.Ready(it) } ?: LogoState.NoLogo }
                    _veterinarianUserId.update { vet.userId }
                }
            }
            .onFailure {
                emitNotification(VeterinarianProfileNotification.FailedToLoadVet)
            }
        _loading.update { false }
    }

    /**
     * Fields with no editor keep the stored values through copy. A CRMV of "1234" becomes
     * RegistrationId("CRMV", "1234"), while null or "  " clears the registration; a blank email
     * becomes null; and a signature still uploading or failed saves as no URL.
     */
    override fun createEntityFromFields(): Veterinarian {
        val veterinarian = originalEntity.value ?: createEmpty()
        val phone = phone.value
        val crmv = crmv.value
        return veterinarian.copy(
            name = name.value,
            professionalRegistration = if (crmv.isNullOrBlank()) {
                null
            } else RegistrationId("CRMV", crmv),
            email = email.value.takeIf { it.isNotBlank() },
            phoneNumbers = resolveEditablePhones(phone, veterinarian.phoneNumbers),
            signatureUrl = (signatureState.value as? LogoState.Ready)?.url,
            userId = _veterinarianUserId.value
        )
    }

    fun changeName(name: String) {
        _name.update { name }
    }

    fun changeEmail(email: String) {
        _email.update { email }
    }

    fun changeCrmv(crmv: String) {
        _crmv.update { crmv }
    }

    fun changePhone(phone: String) {
        _phone.update { phone }
    }

    /**
     * An upload needs organization access, since the image goes to that organization's id; any
     * other access option ends in Failed without uploading.
     */
    fun confirmChangeSignatureImage(selectedFile: PlatformFile) {
        scope.launch {
            val auth = get<AuthenticationManager>().currentAccessOption.value
                as? AccessOption.Organization
            if (auth == null) {
                _signatureState.update {
                    LogoState.Failed(IllegalStateException("User access is not an organization"))
                }
                return@launch
            }
            val orgId = auth.id.toUuid()
            // The callback publishes the intermediate states, and the returned result sets the
            // final one. Results other than Completed and Failed leave the last published state in
            // place.
            val result = uploadImageFromPlatformFile(
                selectedFile,
                { newState -> _signatureState.update { newState } },
                { source, ext, size, md5 ->
                    get<DataSyncApi>().uploadImage(orgId, source, ext, size, md5)
                }
            )
            when (result) {
                is UploadProgress.Completed -> _signatureState.update {
                    LogoState.Ready(result.url)
                }

                is UploadProgress.Failed -> _signatureState.update {
                    LogoState.Failed(result.error)
                }

                else -> {}
            }
        }
    }

    fun removeLogo() {
        _signatureState.update { LogoState.NoLogo }
    }

    /**
     * Linking takes the signed-in user's id; with nobody signed in it stores null, the same as
     * unlinking.
     */
    fun linkVeterinarianToMyUser(link: Boolean) {
        _veterinarianUserId.update {
            if (link) authManager.currentUserId.value?.toUuid() else null
        }
    }

    /**
     * The random UUID name keeps each write from overwriting an earlier file in the cache
     * directory; the absolute path of the new file is returned.
     */
    suspend fun writeEncodedImage(bytesEncoded: ByteArray, extension: String): Path = withContext(screenModelScope.coroutineContext) {
        val path = settings.cacheData.resolve("${Uuid.random()}.$extension")

        settings.fileSystem.sink(path).buffer().use {
            it.write(bytesEncoded)
        }

        path.absolute(settings.fileSystem)
    }

    override fun save() {
        // Invalid data never reaches the database; the user gets the save-failure notification
        // instead.
        if (!validationState.value.isValid) {
            logger.d { "Cannot save veterinarian profile with id=$id: invalid data!" }
            emitNotification(VeterinarianProfileNotification.FailedToSaveVet)
            return
        }

        // NonCancellable lets the write and the unlinking finish even if the screen's scope is
        // cancelled, for example when the screen closes right after saving.
        scope.launch(AppDispatchers.io + NonCancellable) {
            // Taken before the write, so the unlink step works on the list as it stood when the
            // save began; that list excludes this veterinarian.
            val currentVetsFromUser = veterinariansFromUser.value
            val result = database.saveVeterinarian(createEntityFromFields())
            if (result.isFailure) {
                emitNotification(VeterinarianProfileNotification.FailedToSaveVet)
                return@launch
            }
            // Failure has already returned above, so this only unwraps the saved entity, which
            // then becomes the new baseline for hasChanges.
            val vet = result.getOrThrow()
            originalEntity.update { vet }
            _onSaved.emit(id)
            emitNotification(VeterinarianProfileNotification.SavedSuccessfully)

            // Read after the write, so the link state that was just saved decides whether others
            // get detached.
            if (!isVeterinarianLinkedToMyUser.value) return@launch

            // Detach the user from the veterinarians it was linked to before
            currentVetsFromUser.forEach { vetFromUser ->
                database.saveVeterinarian(vetFromUser.copy(userId = null)).exceptionOrNull()
                    ?.let { e ->
                        logger.e(e) {
                            "Error to unlink veterinarian ${vetFromUser.id} from user ${authManager.currentUserId.value}"
                        }
                        // Each failed unlink is logged and notified on its own, and the loop goes
                        // on with the rest.
                        emitNotification(
                            VeterinarianProfileNotification.FailedToUnlinkVetFromUser
                        )
                    }
            }
        }
    }

    /**
     * Unlike save, this launch is not NonCancellable. On success originalEntity is cleared before
     * onDeleted is emitted; a failure only notifies.
     */
    override fun delete() {
        scope.launch(AppDispatchers.io) {
            val result = database.deleteVeterinarian(id)
            if (result.isSuccess) {
                originalEntity.update { null }
                _onDeleted.emit(Unit)
            }
            result.exceptionOrNull()?.let {
                emitNotification(VeterinarianProfileNotification.FailedToDeleteVet)
            }
        }
    }

    /**
     * Positional arguments: this view model's id, false, the current UTC time and 0L, with every
     * other value empty or null. createEntityFromFields uses it when nothing was loaded.
     */
    private fun createEmpty() = Veterinarian(
        "",
        null,
        null,
        emptyList(),
        null,
        id,
        false,
        nowUtc(),
        0L,
        null,
        null,
        null
    )

    // Clears the fields that must not count as unsaved changes
    private fun Veterinarian.withIgnoredFields() = copy(
        name,
        professionalRegistration,
        email,
        phoneNumbers,
        signatureUrl,
        id,
        deleted,
        0L,
        0L,
        null,
        null
    )
}
