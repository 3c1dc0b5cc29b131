/*
 * Contract for handing notification content off to be shown as a snackbar.
 */
package vet.inpulse.app.shared.utils

interface AppSnackbarSender {
    fun send(content: AppNotificationContent)
}
