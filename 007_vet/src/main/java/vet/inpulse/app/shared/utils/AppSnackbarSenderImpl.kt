/*
 * Publishes snackbar content to a shared flow that collectors read to display it.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class AppSnackbarSenderImpl: AppSnackbarSender {
    val notifications = MutableSharedFlow<AppNotificationContent>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun send(content: AppNotificationContent) {
        // tryEmit never suspends here; with no collectors the content is lost, and past four
        // buffered items the oldest is dropped.
        notifications.tryEmit(content)
    }
}
