package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import vet.inpulse.notifier.Notification
import vet.inpulse.notifier.repository.NotificationRepository

// All notifications, or an empty list when no repository is available.
internal class RootViewModelObserveAllNotifications {
    /**
     * Emits every list from observeAll, so this suspends as long as that flow runs. A null
     * repository emits one empty list and returns.
     */
    suspend operator fun invoke(flow: FlowCollector<List<Notification>>, param: NotificationRepository?) =
        flow.emitAll(param?.observeAll() ?: flowOf(emptyList()))
}
