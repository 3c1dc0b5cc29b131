/*
 * Defines two constants, SNACKBAR and DIALOG, naming notification presentation kinds.
 */
package vet.inpulse.app.shared.utils

enum class NotificationType {
    SNACKBAR,
    DIALOG;
}
