/*
 * Renders the body of a Wi-Fi popup as a padded column holding a title, a body and a right-aligned
 * button row, each picked by matching the same WifiPopupState. The typed password lives in a
 * MutableState owned by the caller, so edits write straight into it, and both the Enter key and
 * the Connect button submit its current value through the Password state's onConfirm. Most buttons
 * call callbacks carried by the state itself, but Cancel in the Password and Disconnect states
 * calls the caller's onDismissRequest. Idle shows an empty title with no body and no buttons.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dialog_cancel
import zalnenex.app.generated.resources.wifi_button_connect
import zalnenex.app.generated.resources.wifi_button_disconnect
import zalnenex.app.generated.resources.wifi_button_ok
import zalnenex.app.generated.resources.wifi_connected_network_name
import zalnenex.app.generated.resources.wifi_connected_success_desc
import zalnenex.app.generated.resources.wifi_connecting_desc
import zalnenex.app.generated.resources.wifi_connecting_to_network_name
import zalnenex.app.generated.resources.wifi_disconnect_desc
import zalnenex.app.generated.resources.wifi_disconnect_to_network_name
import zalnenex.app.generated.resources.wifi_error_network_name
import zalnenex.app.generated.resources.wifi_error_timeout
import zalnenex.app.generated.resources.wifi_error_wrong_password
import zalnenex.app.generated.resources.wifi_password_network_name

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.deviceConfig.data.WifiPopupState
import vet.inpulse.app.registration.views.shared.PasswordField

/**
 * Content composable for the WiFi connect popup.
 *
 * This component handles all states of the WiFi connection popup:
 * - Password input
 * - Connecting
 * - Error states
 * - Success
 * - Disconnect
 */
@Composable
private fun WifiConnectPopupContent(
    state: WifiPopupState,
    wifiPasswordState: MutableState<String>,
    onDismissRequest: () -> Unit
) {
    // Horizontal padding is 16dp and vertical padding is 8dp, and spacedBy puts 8dp between the
    // title, the body and the button row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Dialog title based on state
        val title = when (state) {
            is WifiPopupState.Password -> stringResource(Res.string.wifi_password_network_name, state.networkName)
            is WifiPopupState.Connecting -> stringResource(Res.string.wifi_connecting_to_network_name, state.networkName)
            is WifiPopupState.Success -> stringResource(Res.string.wifi_connected_network_name, state.networkName)
            is WifiPopupState.Disconnect -> stringResource(Res.string.wifi_disconnect_to_network_name, state.networkName)
            is WifiPopupState.Error -> stringResource(Res.string.wifi_error_network_name, state.networkName)
            // Idle carries no network name, so its title is the empty string, yet the Text below
            // is still composed for it.
            WifiPopupState.Idle -> ""
        }
        Text(title, Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleLarge)

        // Dialog text based on state
        when (state) {
            is WifiPopupState.Password -> {
                // Reading the value here subscribes this composable to the state, so each
                // keystroke written by onValueChange recomposes the field with the new text.
                val wifiPassword = wifiPasswordState.value
                PasswordField(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onKeyEvent {
                            // Enter submits the entered password
                            if (it.key == Key.Enter && it.type == KeyEventType.KeyUp) {
                                // Reads wifiPasswordState.value at event time rather than the
                                // captured wifiPassword, so the text current when the key is
                                // released is what gets submitted.
                                state.onConfirm(wifiPasswordState.value)
                                // Returning true consumes the Enter release so it goes no further.
                                true
                            } else {
                                // Returning false for every other key event leaves it unhandled,
                                // so typing still reaches the field.
                                false
                            }
                        },
                    value = wifiPassword,
                    onValueChange = { wifiPasswordState.value = it },
                )
            }
            is WifiPopupState.Connecting -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the description all the width left over, which pushes the
                    // progress indicator to the row's right edge.
                    Text(stringResource(Res.string.wifi_connecting_desc), modifier = Modifier.weight(1f))
                    CircularProgressIndicator()
                }
            }
            is WifiPopupState.Error -> {
                // Used as an expression, this when must cover every ErrorType, so adding an error
                // type requires a new branch and message here.
                val errorText = when (state.error) {
                    WifiPopupState.Error.ErrorType.WrongPassword -> stringResource(Res.string.wifi_error_wrong_password)
                    WifiPopupState.Error.ErrorType.Timeout -> stringResource(Res.string.wifi_error_timeout)
                }
                Text(errorText)
            }
            is WifiPopupState.Success -> {
                Text(stringResource(Res.string.wifi_connected_success_desc))
            }
            is WifiPopupState.Disconnect -> {
                Text(stringResource(Res.string.wifi_disconnect_desc))
            }
            // Idle has no body content.
            WifiPopupState.Idle -> {}
        }

        // Buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Dismiss button based on state
            when (state) {
                is WifiPopupState.Password -> TextButton(onDismissRequest) {
                    // Cancel while entering a password closes the popup through the caller's
                    // onDismissRequest, not through a state callback.
                    Text(stringResource(Res.string.dialog_cancel), style = MaterialTheme.typography.labelLarge)
                }
                is WifiPopupState.Connecting -> TextButton(state.onCancel) {
                    // Cancel during connecting calls the state's own onCancel, so the state's
                    // owner decides how to stop the attempt.
                    Text(stringResource(Res.string.dialog_cancel), style = MaterialTheme.typography.labelLarge)
                }
                is WifiPopupState.Error -> TextButton(state.onDismiss) {
                    // In the Error state this Cancel button is the only button shown, and it calls
                    // the state's onDismiss.
                    Text(stringResource(Res.string.dialog_cancel), style = MaterialTheme.typography.labelLarge)
                }
                is WifiPopupState.Disconnect -> TextButton(onDismissRequest) {
                    Text(stringResource(Res.string.dialog_cancel), style = MaterialTheme.typography.labelLarge)
                }
                is WifiPopupState.Success -> { /* No cancel button in success state */ }
                // Idle shows no dismiss button.
                WifiPopupState.Idle -> {}
            }

            // Confirm button based on state
            when (state) {
                is WifiPopupState.Password -> {
                    // Takes the same path as the Enter key: it reads the current password from the
                    // shared state and passes it to onConfirm.
                    TextButton({ state.onConfirm(wifiPasswordState.value) }) {
                        Text(stringResource(Res.string.wifi_button_connect), style = MaterialTheme.typography.labelLarge)
                    }
                }
                is WifiPopupState.Success -> TextButton(state.onDismiss) {
                    // Success offers only OK, which calls the state's own onDismiss.
                    Text(stringResource(Res.string.wifi_button_ok), style = MaterialTheme.typography.labelLarge)
                }
                is WifiPopupState.Disconnect -> {
                    // Paired with the Cancel button from the row above, this calls the state's
                    // onDisconnect.
                    TextButton(state.onDisconnect){
                        Text(stringResource(Res.string.wifi_button_disconnect), style = MaterialTheme.typography.labelLarge)
                    }
                }
                is WifiPopupState.Connecting, is WifiPopupState.Error -> { /* No confirm button in these states */ }
                // Idle shows no confirm button either, so the button row is empty.
                WifiPopupState.Idle -> {}
            }
        }
    }
}
