/*
 * Supplies shared state for screen models that edit, save and delete one entity identified by id.
 * Subclasses implement entity construction, save and delete, and report outcomes through onSaved,
 * onDeleted and the delegated notification producer. isPersisted is derived from originalEntity,
 * so setting that flow is what marks the profile as stored.
 */
package vet.inpulse.app.registration.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.HasValidation
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ValidationState
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.childScope

/**
 * Notification calls are delegated to the given producer; the default creates a separate producer
 * for each instance.
 */
abstract class BaseProfileViewModel<ID, Notification : AppNotification, V : ValidationState, Entity : Any>(
    val id: ID,
    notificationProducer: NotificationProducer<Notification> = DefaultNotificationProducer<Notification>(),
) : KoinComponent,
    ScreenModel,
    NotificationProducer<Notification> by notificationProducer,
    HasValidation<V> {
    /**
     * Scope derived from screenModelScope with the computation dispatcher; isPersisted is
     * collected in it.
     */
    val scope: CoroutineScope = screenModelScope.childScope { AppDispatchers.computation }
    val logger: LoggerInterface = registrationLogModule.getLogger(this::class)
    protected val eventBus: RegistrationAppEventBus by inject()
    val database: ClientDataRepository by inject()

    /**
     * With no replay and a buffer of one, a single tryEmit succeeds without a waiting collector,
     * while emissions with no subscribers are dropped.
     */
    protected val _onDeleted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val onDeleted: SharedFlow<Unit> = _onDeleted.asSharedFlow()

    protected val _onSaved = MutableSharedFlow<ID>(extraBufferCapacity = 1)
    val onSaved: SharedFlow<ID> = _onSaved.asSharedFlow()

    /**
     * Public and mutable, so any holder can set it; loading is the read-only view.
     */
    val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    abstract val hasChanges: StateFlow<Boolean>

    val originalEntity = MutableStateFlow<Entity?>(null)

    /**
     * Eager sharing collects immediately, so the value follows originalEntity without a UI
     * subscriber; it starts false, matching the initial null.
     */
    val isPersisted: StateFlow<Boolean> = originalEntity
        .map { it != null }
        .stateIn(scope, SharingStarted.Eagerly, false)

    abstract fun createEntityFromFields(): Entity

    abstract fun save()

    abstract fun delete()

    // Keeps the original list while the first phone is unchanged; a blank edit clears all phones.
    protected fun resolveEditablePhones(edited: String, original: List<String>): List<String> {
        val firstSaved = original.firstOrNull().orEmpty()
        // With original ["111", "222"], edited "111" returns both numbers, while "333" gives
        // ["333"] and drops "222".
        if (edited == firstSaved) return original
        // Checked after equality, so a blank edit that differs from the first saved phone clears
        // the list.
        if (edited.isBlank()) return emptyList()
        return listOf(edited)
    }
}
