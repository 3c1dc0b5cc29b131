/*
 * Reduces each emitted notification list to the set of its ids.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import vet.inpulse.notifier.Notification

class NotificationIdsFlow(private val upstream: Flow<List<Notification>>) :
                    Flow<Set<UInt>> by upstream.map({ notifications ->
                        notifications.mapTo(LinkedHashSet()) { notification ->
                            notification.id
                        }
                    })
