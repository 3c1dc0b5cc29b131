/*
 * Common base for screen models that edit one stored entity, keyed by id. Subclasses build the
 * entity from fields, report unsaved changes and implement save and delete. Notifications go to
 * the given producer, and coroutine work runs in a scope derived from screenModelScope. Results
 * reach the screen through onSaved, onDeleted and loading, and isPersisted follows originalEntity.
 */
package vet.inpulse.app.registration.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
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
import vet.inpulse.shared.utils.childScope

abstract class BaseProfileViewModel<ID, Notification : AppNotification, V : ValidationState, Entity>(
    val id: ID,
    notificationProducer: NotificationProducer<Notification> = DefaultNotificationProducer()
) : KoinComponent, ScreenModel, NotificationProducer<Notification> by (notificationProducer), HasValidation<V> {
    /**
     * Built by childScope from screenModelScope with AppDispatchers.computation; isPersisted is
     * collected in this scope.
     */
    val scope = childScope(screenModelScope) { AppDispatchers.computation }
    val logger = registrationLogModule.getLogger(this::class)
    /**
     * Resolved lazily from Koin on first access, so a missing binding fails at that point and not
     * at construction.
     */
    protected val eventBus: RegistrationAppEventBus by inject()
    val database: ClientDataRepository by inject()

    /**
     * There is no replay, so an event emitted while nobody collects is dropped; the one extra
     * buffer slot lets tryEmit succeed without waiting on a slow collector.
     */
    protected val _onDeleted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val onDeleted = _onDeleted.asSharedFlow()

    protected val _onSaved = MutableSharedFlow<ID>(extraBufferCapacity = 1)
    val onSaved = _onSaved.asSharedFlow()

    val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    /**
     * The result is nullable, so callers must handle fields that yield no entity.
     */
    abstract fun createEntityFromFields(): Entity?
    abstract val hasChanges: StateFlow<Boolean>

    abstract fun save()
    abstract fun delete()

    /**
     * Stays null for an entity that has not been stored yet.
     */
    val originalEntity = MutableStateFlow<Entity?>(null)
    /**
     * Started eagerly, so it reads false until a non-null originalEntity is collected and true
     * after that.
     */
    val isPersisted = originalEntity.map { it != null }
        .stateIn(scope, SharingStarted.Eagerly, false)
}
