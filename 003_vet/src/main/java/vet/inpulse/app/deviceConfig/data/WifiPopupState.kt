/*
 * Describes each state of a Wi-Fi popup as a closed set; every state except Idle carries a
 * non-null network name and the callbacks for its actions.
 */
package vet.inpulse.app.deviceConfig.data

sealed class WifiPopupState(open val networkName: String?) {
    data object Idle : WifiPopupState(null)

    /**
     * Equality of these data classes includes their lambdas, which compare by instance, so
     * matching names alone do not make two states equal.
     */
    data class Password(
        override val networkName: String,
        val onConfirm: (password: String) -> Unit,
    ) : WifiPopupState(networkName)

    data class Connecting(
        override val networkName: String,
        val onCancel: () -> Unit,
    ) : WifiPopupState(networkName)

    data class Success(
        override val networkName: String,
        val onDismiss: () -> Unit,
    ) : WifiPopupState(networkName)

    data class Error(
        override val networkName: String,
        val error: ErrorType,
        val onDismiss: () -> Unit,
    ) : WifiPopupState(networkName) {
        /**
         * The two failure causes an Error state can report.
         */
        enum class ErrorType { WrongPassword, Timeout }
    }

    data class Disconnect(
        override val networkName: String,
        val onDisconnect: () -> Unit,
    ) : WifiPopupState(networkName)
}
