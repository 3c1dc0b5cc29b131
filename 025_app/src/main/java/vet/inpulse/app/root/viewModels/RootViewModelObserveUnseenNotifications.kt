package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import vet.inpulse.notifier.Notification
import vet.inpulse.notifier.repository.NotificationRepository

// Unseen notifications, or an empty list when no repository is available.
internal class RootViewModelObserveUnseenNotifications {
    /**
     * A null repository emits a single empty list and finishes. Otherwise it stays suspended for
     * as long as observeUnseen keeps emitting.
     */
    suspend operator fun invoke(
        flow: FlowCollector<List<Notification>>,
        param: NotificationRepository?
    ) = flow.emitAll(param?.observeUnseen() ?: flowOf(emptyList()))
}
