/*
 * Notifications raised by sign-in and sign-out, with an error message where one applies.
 */
package vet.inpulse.app.shared.auth

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

sealed interface SignInNotification : AppNotification {

    data class SignInError(
        val errorMsg: String
    ) : SignInNotification

    data class SignOutError(
        val errorMsg: String
    ) : SignInNotification

    data object VerifyConnection : SignInNotification {
        /**
         * Only this case overrides level, and the others keep AppNotification's own level.
         */
        override val level = LogLevel.WARNING
    }
}
