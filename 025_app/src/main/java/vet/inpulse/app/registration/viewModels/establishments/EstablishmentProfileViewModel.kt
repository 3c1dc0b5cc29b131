/*
 * Holds the editable state of one establishment for a profile screen and turns it into an
 * Establishment for saving. Each field lives in a MutableStateFlow that the change methods
 * overwrite, and createEntityFromFields copies those values over the loaded entity. If nothing has
 * been loaded, it copies them over a blank fallback instead. Validation and hasChanges are derived
 * eagerly from these flows, so save and the UI always read current values. Saving and deleting go
 * through the base class's database and update originalEntity. A logo upload sets logoState only
 * when the current access option is an organization.
 */
package vet.inpulse.app.registration.viewModels.establishments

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
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.RegistrationId
import vet.inpulse.shared.utils.toUuid

class EstablishmentProfileViewModel(
    id: Uuid
) : BaseProfileViewModel<Uuid, EstablishmentProfileNotification, EstablishmentProfileValidationState, Establishment>(
    id
) {

    /**
     * Supplies the cache directory and file system used by writeEncodedImage.
     */
    private val settings: InpulseSettings by inject()

//     Mutable StateFlows - Updated synchronously from UI
    internal val _name = MutableStateFlow("")
    val name = _name.asStateFlow()

    internal val _address = MutableStateFlow("")
    val address = _address.asStateFlow()

    internal val _registration = MutableStateFlow("")
    val registration = _registration.asStateFlow()

    internal val _legalName = MutableStateFlow("")
    val legalName = _legalName.asStateFlow()

    internal val _phone = MutableStateFlow("")
    val phone = _phone.asStateFlow()

    internal val _syncError = MutableStateFlow<String?>(null)
    val syncError = _syncError.asStateFlow()

    /**
     * Only a Ready state carries a URL into the saved entity; any other state saves no logo.
     */
    internal val _logoState = MutableStateFlow<LogoState>(LogoState.NoLogo)
    val logoState = _logoState.asStateFlow()



    /**
     * Only the name's blankness drives validation, and distinctUntilChanged rebuilds the state
     * only when that flips, not on every keystroke. For example, typing "A" then "Ab" emits once.
     * Eager sharing keeps value current for the synchronous check in save.
     */
    override val validationState: StateFlow<EstablishmentProfileValidationState> = run {
        _name
            .map { it.isBlank() }
            .distinctUntilChanged()
            .map { EstablishmentProfileValidationState(it) }
            .stateIn(scope, SharingStarted.Eagerly, EstablishmentProfileValidationState())
    }

    /**
     * Copies field values positionally onto the loaded entity, or onto createEmpty when none is
     * loaded, so fields not shown here keep their stored values. Blank text becomes null. For
     * example, a registration of "  " yields no RegistrationId, while "123" yields
     * RegistrationId("CNPJ", "123").
     */
    override fun createEntityFromFields(): Establishment {
        val original = originalEntity.value ?: createEmpty()
        return original.copy(
            name.value,
            address.value.ifBlank { null },
            registration.value.ifBlank { null }?.let {
                RegistrationId("CNPJ", it)
            },
            legalName.value.ifBlank { null },
            resolveEditablePhones(phone.value, original.phoneNumbers),
            (logoState.value as? LogoState.Ready)?.url,
        )
    }

    /**
     * Rebuilds the entity from the fields' current values whenever any of the seven flows emits,
     * then compares it with the original. Without the address normalisation, an original address
     * of "" would differ from the null the fields produce and falsely report a change.
     */
    override val hasChanges: StateFlow<Boolean> = run {
        // Blank and missing addresses count as the same value
        fun Establishment.withIgnoredFields() = copy(
            address = address?.ifBlank { null },
        )

        // State flows for tracking mutations
        combine(
            originalEntity,
            _name,
            _address,
            _registration,
            _legalName,
            _phone,
            _logoState,
        ) { values ->
            val original = values[0] as Establishment? ?: createEmpty()
            original.withIgnoredFields() != createEntityFromFields().withIgnoredFields()
        }.stateIn(scope, SharingStarted.Eagerly, false)
    }

    /**
     * Loading starts as soon as the screen model is built, in its own scope.
     */
    init {
        scope.launch {
            loadEstablishment(id)
        }
    }

    override fun save() {
        // An invalid form reports FailedToSave without touching the database.
        if (!validationState.value.isValid) {
            emitNotification(EstablishmentProfileNotification.FailedToSave)
            return
        }

        // NonCancellable lets the write and the follow-up notifications finish even if the scope
        // is cancelled, for example when the screen closes mid-save.
        scope.launch(AppDispatchers.io + NonCancellable) {
            val result = database.saveEstablishment(createEntityFromFields())
            if (result.isSuccess) {
                val entity = result.getOrThrow()
                // Updating originalEntity before announcing the save makes hasChanges turn false
                // for observers reacting to onSaved.
                originalEntity.update { entity }
                _onSaved.emit(id)
                emitNotification(EstablishmentProfileNotification.EstablishmentSaved)
            }
            result.exceptionOrNull()?.let {
                emitNotification(EstablishmentProfileNotification.FailedToSave)
            }
        }
    }

    override fun delete() {
        scope.launch {
            val result = database.deleteEstablishment(id)
            if (result.isSuccess) {
                // Clearing the original means later comparisons fall back to createEmpty.
                originalEntity.update { null }
                _onDeleted.emit(Unit)
            }
            result.exceptionOrNull()?.let {
                emitNotification(EstablishmentProfileNotification.FailedToDelete)
            }
        }
    }

    // Field update methods - emptiness allowed for editing, validation occurs on save
    fun changeName(name: String) {
        _name.update { name }
    }

    fun changeLegalName(legalName: String) {
        _legalName.update { legalName }
    }

    fun changeAddress(address: String) {
        _address.update { address }
    }

    fun changeRegistration(refId: String) {
        _registration.update { refId }
    }

    fun changePhone(phone: String) {
        _phone.update { phone }
    }

    /**
     * Uploads the chosen file under the current organization's id. The progress callback streams
     * intermediate states into logoState. A Completed result then replaces that state with Ready
     * and the URL, and a Failed result replaces it with Failed. Any other final result leaves the
     * last reported state in place.
     */
    fun confirmChangeLogo(selectedFile: PlatformFile) {
        scope.launch {
            val authenticationManager = get<AuthenticationManager>()
            val userAccess = authenticationManager.currentAccessOption.value
            // Without an organization, there is no id to upload under, so the logo is marked
            // failed and nothing is sent.
            if (userAccess !is AccessOption.Organization) {
                _logoState.update { LogoState.Failed(IllegalStateException("User access is not an organization")) }
                return@launch
            }
            val organizationId = userAccess.id.toUuid()
            val result = uploadImageFromPlatformFile(
                selectedFile,
                { state ->
                    _logoState.update { state }
                },
                { source, ext, size, md5 ->
                    get<DataSyncApi>().uploadImage(
                        organizationId,
                        source,
                        ext,
                        size,
                        md5,
                    )
                },
            )
            if (result is UploadProgress.Completed) {
                _logoState.update { LogoState.Ready(result.url) }
            } else if (result is UploadProgress.Failed) {
                _logoState.update { LogoState.Failed(result.error) }
            }
        }
    }

    fun removeLogo() {
        _logoState.update { LogoState.NoLogo }
    }

    /**
     * Writes the bytes to a new file in the cache directory and returns its absolute path. The
     * random Uuid name keeps repeated writes from overwriting each other.
     */
    suspend fun writeEncodedImage(bytesEncoded: ByteArray, extension: String): Path {

        return withContext(screenModelScope.coroutineContext) {
            val path = settings.cacheData.resolve("${Uuid.random()}.$extension")
            settings.fileSystem.sink(path).buffer().use { sink ->
                sink.write(bytesEncoded)
            }
            path.absolute(settings.fileSystem)
        }
    }

    /**
     * Provides a fallback entity with a blank name, an empty list and this screen's id.
     * createEntityFromFields and hasChanges use it as their base whenever nothing has been loaded.
     */
    private fun createEmpty(): Establishment = Establishment(
        "",
        null,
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
    )


}
