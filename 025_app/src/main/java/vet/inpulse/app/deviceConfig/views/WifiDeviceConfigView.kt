/*
 * Renders a Wi-Fi setup screen in Compose: a header with a scanning spinner above a lazily built
 * list of networks, plus a dialog whose title, body and buttons are picked from a WifiPopupState.
 * The list view holds no state of its own and hands each clicked WifiNetworkItemModel back to its
 * caller. The caller decides which WifiPopupState to publish and whether the dialog is shown. The
 * dialog takes its actions (confirm, cancel, dismiss, disconnect) from the state object, so the
 * flow moves forward only when the caller replaces that state. The preview runs this loop with
 * MutableStateFlows: networks appear one per second, and clicking an open network goes from
 * Connecting to Success after one second.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.Wifi1Bar
import androidx.compose.material.icons.filled.Wifi2Bar
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.filled.WifiPassword
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.wifi_available_networks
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.deviceConfig.data.WifiNetworkItemModel
import vet.inpulse.app.deviceConfig.data.WifiPopupState
import vet.inpulse.app.deviceConfig.data.WifiPopupState.Connecting
import vet.inpulse.app.deviceConfig.data.WifiPopupState.Disconnect
import vet.inpulse.app.deviceConfig.data.WifiPopupState.Idle
import vet.inpulse.app.deviceConfig.data.WifiPopupState.Password
import vet.inpulse.app.deviceConfig.data.WifiPopupState.Success
import vet.inpulse.app.registration.views.shared.PasswordField
import vet.inpulse.app.theme.AppTheme

/**
 * Stateless list screen: the caller owns networkItems and scanning, and every row click is passed
 * upward unchanged through onItemClicked.
 */
@Composable
fun WifiDeviceConfigView(
    modifier: Modifier = Modifier,
    networkItems: List<WifiNetworkItemModel>,
    scanning: Boolean,
    onItemClicked: (WifiNetworkItemModel) -> Unit,
) {
    // Shared by the header row height and the spinner size, so the spinner appearing or
    // disappearing does not change the header height.
    val iconSize = 32.dp

    Column(
        // Layout & spacing
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween keeps the label at the start and pushes the spinner to the far end of the
        // row.
        Row(
            modifier = Modifier.fillMaxWidth()
                .height(iconSize),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(Res.string.wifi_available_networks),
                style = MaterialTheme.typography.bodySmall
            )

            // Scanning icon
            if (scanning) {
                // Shown only while scanning is true; when it is false the row keeps the label and
                // its fixed height.
                CircularProgressIndicator(modifier = Modifier.size(iconSize))
            }
        }

        // Items are composed lazily as they scroll into view, so a long scan result does not build
        // every row up front.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each row's click lambda captures its own networkItem, so the callback receives the
            // exact model that was tapped, not an index.
            items(networkItems) { networkItem ->
                WifiNetworkItem(
                    name = networkItem.name,
                    wifiBars = networkItem.wifiBars,
                    locked = networkItem.locked,
                    connected = networkItem.connected,
                    onClick = { onItemClicked(networkItem) }
                )
            }
        }
    }
}

/**
 * One tappable row: name on the left, then an optional check mark, then a single status icon on
 * the right.
 */
@Composable
fun WifiNetworkItem(
    name: String,
    wifiBars: Int,
    locked: Boolean,
    connected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    val iconSize = 32.dp

    // Maps signal strength to an icon, for example 2 gives Wifi2Bar and 3 gives the full Wifi
    // icon; 0, negative values and anything above 3 all fall to WifiOff.
    val wifiBarIcon = when (wifiBars) {
        1 -> Icons.Default.Wifi1Bar
        2 -> Icons.Default.Wifi2Bar
        3 -> Icons.Default.Wifi
        else -> Icons.Default.WifiOff
    }

    // Surface with onClick makes the whole row the touch target, not only the text.
    Surface(
        modifier = modifier,
        onClick = onClick,
        shape = MaterialTheme.shapes.small
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) lets the name take all leftover width, so the icons stay pinned at the
            // end and long names wrap instead of pushing them out.
            Text(
                modifier = Modifier.weight(1f),
                text = name
            )

            // The check mark is added on top of the status icon, so a connected row shows two
            // icons.
            if (connected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    modifier = Modifier.size(iconSize),
                    contentDescription = null,
                )
            }

            // foreground icon
            if (locked) {
                // For a locked network the password icon replaces the bar icon, so its signal
                // strength is not shown at all.
                Icon(
                    imageVector = Icons.Default.WifiPassword,
                    modifier = Modifier.size(iconSize),
                    contentDescription = null,
                )
            } else {
                Icon(
                    imageVector = wifiBarIcon,
                    modifier = Modifier.size(iconSize),
                    contentDescription = null,
                )
            }
        }
    }
}

/**
 * Dialog driven wholly by state; the only state it keeps itself is the typed password, and all
 * other transitions come from the callbacks inside state or from onDismissRequest.
 */
@Composable
fun WifiConnectPopup(
    state: WifiPopupState,
    onDismissRequest: () -> Unit,
) {
    // Remembered at the popup level, not per state, so the text survives recompositions and state
    // changes while the dialog stays in composition, and is lost once the caller removes the
    // popup.
    val wifiPassword = remember { mutableStateOf("") }

    // Back press or a tap outside calls onDismissRequest, whatever the current state is, including
    // Connecting.
    Dialog(onDismissRequest = onDismissRequest) {
        Surface(
            // Common
            shape = MaterialTheme.shapes.medium,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(
                        vertical = 8.dp,
                        horizontal = 16.dp
                    ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Title
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = when (state) {
                        is WifiPopupState.Connecting ->
                            stringResource(Res.string.wifi_connecting_to_network_name, state.networkName)

                        is WifiPopupState.Disconnect ->
                            stringResource(Res.string.wifi_disconnect_to_network_name, state.networkName)

                        is WifiPopupState.Error ->
                            stringResource(Res.string.wifi_error_network_name, state.networkName)

                        is WifiPopupState.Password ->
                            stringResource(Res.string.wifi_password_network_name, state.networkName)

                        is WifiPopupState.Success ->
                            stringResource(Res.string.wifi_connected_network_name, state.networkName)

                        // Idle has no network name, so its title is empty; this is a when
                        // expression, so a new WifiPopupState subtype must be added here before it
                        // will compile.
                        WifiPopupState.Idle -> ""
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
                // Body per state: a spinner for Connecting, a message for Error, Success and
                // Disconnect, the password field for Password, and nothing for Idle.
                when (state) {
                    is WifiPopupState.Connecting -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            modifier = Modifier.weight(1f),
                            text = stringResource(Res.string.wifi_connecting_desc),
                        )
                        CircularProgressIndicator()
                    }
                    WifiPopupState.Idle -> {}
                    is WifiPopupState.Error -> {
                        // Desc
                        Text(
                            text = when (state.error) {
                                // Both error kinds share the title built from networkName and
                                // differ only in this body text.
                                WifiPopupState.Error.ErrorType.WrongPassword ->
                                    stringResource(Res.string.wifi_error_wrong_password)

                                WifiPopupState.Error.ErrorType.Timeout ->
                                    stringResource(Res.string.wifi_error_timeout)
                            }
                        )

                    }
                    is WifiPopupState.Password -> {
                        // Password text entry
                        PasswordField(
                            modifier = Modifier.fillMaxWidth()
                                .onKeyEvent { event ->
                                    // Enter confirms the typed password
                                    if (event.key == Key.Enter) {
                                        // Returning true consumes the Enter key so the field does
                                        // not also handle it. Any other key returns false and
                                        // passes through to normal text input. Only key-up
                                        // confirms: the field itself consumes the key-down of
                                        // Enter (ImeAction.Done), so one press submits once.
                                        if (event.type == KeyEventType.KeyUp) {
                                            // Sends the current field text, which may be empty;
                                            // the popup does not check the password, and onConfirm
                                            // decides what happens next.
                                            state.onConfirm(wifiPassword.value)
                                        }
                                        // Enter is consumed on both key-down and key-up, so the
                                        // key-down event cannot reach the field.
                                        true
                                    } else {
                                        // Any key other than Enter is not consumed here and goes
                                        // on to normal text input.
                                        false
                                    }
                                },
                            // from mutable state ----------------------------------------|
                            value = wifiPassword.value,
                            onValueChange = { wifiPassword.value = it }
                        )
                    }
                    is WifiPopupState.Success ->
                        Text(stringResource(Res.string.wifi_connected_success_desc))

                    is WifiPopupState.Disconnect ->
                        Text(stringResource(Res.string.wifi_disconnect_desc))

                }

                // Buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The first when picks the left button and the second picks the right one; the
                    // row's End arrangement keeps both against the right edge.
                    when (state) {
                        is WifiPopupState.Connecting ->
                            TextButton(
                                onClick = state.onCancel
                            ) { Text("CANCEL") }

                        is WifiPopupState.Disconnect -> {
                            // Disconnect and Password cancel by closing the dialog through
                            // onDismissRequest, while Connecting cancels through the state's own
                            // onCancel and Error dismisses through onDismiss.
                            TextButton(onClick = onDismissRequest) { Text("CANCEL") }

                        }

                        is WifiPopupState.Error ->
                            TextButton(onClick = state.onDismiss) { Text("DISMISS") }

                        is WifiPopupState.Password ->
                            TextButton(onClick = onDismissRequest) { Text("CANCEL") }

                        // Idle and Success have no left button, so Success shows only DISMISS on
                        // the right.
                        WifiPopupState.Idle,
                        is WifiPopupState.Success
                        -> {}
                    }

                    // Connecting, Error and Idle have no right-hand action, so each of them shows
                    // at most one button.
                    when (state) {
                        is WifiPopupState.Connecting,
                        is WifiPopupState.Error,
                        WifiPopupState.Idle
                        -> {
                        }

                        is WifiPopupState.Disconnect -> TextButton(onClick = state.onDisconnect) { Text("DISCONNECT") }

                        is WifiPopupState.Password ->
                            TextButton(
                                onClick = { state.onConfirm(wifiPassword.value) }
                            ) { Text("CONNECT") }

                        is WifiPopupState.Success ->
                            TextButton(onClick = state.onDismiss) { Text("DISMISS") }

                    }
                }
            }
        }
    }
}

/**
 * Thin AlertDialog wrapper: the confirm button calls onConfirmAction, and both the dismiss button
 * and an outside dismiss call onDismissRequest.
 */
@Composable
fun DeviceConnectedViaWifiWarningPopup(
    onDismissRequest: () -> Unit,
    onConfirmAction: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = {
        },
        text = {
        },
        confirmButton = {
            TextButton(onConfirmAction) {

            }
        },
        dismissButton = {
            TextButton(onDismissRequest) {

            }
        },
    )
}

/**
 * Shows one row that is both locked and connected, so the check mark and the password icon appear
 * together.
 */
@Preview
@Composable
fun WifiNetworkItemPreview() {
    WifiNetworkItem(
        name = "Rede A",
        wifiBars = 2,
        locked = true,
        connected = true
    )
}

@Preview
@Composable
fun WifiConnectPopupPreview() {
    AppTheme {
    }
}

@Preview
@Composable
fun WifiDeviceConfigScreenPreview() {
    // The first sample network uses the same name, so the initial Password state and the connected
    // entry point to the same network.
    val networkName = "Rede A"

    // Remembered so the same three models survive recomposition while the list grows.
    val networkItemsToSend = remember {
        listOf(
            WifiNetworkItemModel( // connected and non-locked
                name = networkName,
                wifiBars = 2,
                locked = false,
                connected = true
            ),
            WifiNetworkItemModel( // non-connected and non-locked
                name = "Rede B",
                wifiBars = 2,
                locked = false,
                connected = false
            ),
            WifiNetworkItemModel( // locked
                name = "Rede C AWDA",
                wifiBars = 3,
                locked = true,
                connected = false
            )
        )
    }

    // Starts empty; the network-repeat effect below fills it step by step.
    val networkItemsState = remember {
        MutableStateFlow(
            listOf<WifiNetworkItemModel>()
        )
    }
    val networkItems = networkItemsState.collectAsState()

    // collectAsState turns each update of these flows into recomposition of the screen.
    val scanningState = remember { MutableStateFlow(false) }
    val scanning = scanningState.collectAsState()

    // Held in Compose state so the click handler can read the job started by the scanJob effect.
    var scanJob: Job? by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Single source for the popup content; every click branch below replaces it before the dialog
    // is opened.
    val wifiState = remember { MutableStateFlow<WifiPopupState>(Idle) }
    val popupState = wifiState.collectAsState()
    // Visibility is kept apart from wifiState, so closing the dialog leaves the last state in
    // place until the next click replaces it.
    val connectPopupIsOpen = remember { mutableStateOf(false) }

    LaunchedEffect("initial") {
        wifiState.update {
            Password(
                networkName = networkName,
                onConfirm = { password ->
                    Connecting(
                        networkName = networkName,
                        onCancel = { wifiState.update { Idle } }
                    )
                }
            )
        }
    }

    /// Execute fake networks scanning
    LaunchedEffect("scanJob") {
        // Runs as a child of the effect's scope, so leaving composition cancels it; it only turns
        // the spinner on, and only the open-network branch turns it off again.
        scanJob = launch {
            scanningState.update { true }
        }
    }

    // A constant key, so this runs once when the preview enters composition and is not restarted
    // on recomposition.
    LaunchedEffect("network-repeat") {
        /**
         * Emit 3 faker networks
         */
        for (listIndex in 0 until 4) {
            networkItemsState.update {
                // take(listIndex) over 0..3 publishes 0, then 1, then 2, then all 3 networks, so
                // the list grows one entry per second.
                networkItemsToSend.take(listIndex)
            }
            // The delay also follows the last emission, so the effect ends about four seconds
            // after it starts.
            delay(1000)
        }
    }

    // Sample values feed the stateless view here, and the click handler below acts as the state
    // machine a real caller would supply.
    WifiDeviceConfigView(
        // Layout
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
        // given from datasource (preview)
        networkItems = networkItems.value,
        scanning = scanning.value,
        onItemClicked = { item ->
            // Stop scanJob
            scanJob?.cancel()

            when {
                // connected is checked before locked, so a network that is both connected and
                // locked opens the Disconnect dialog.
                item.connected -> wifiState.update {
                    Disconnect(
                        networkName = item.name,
                        onDisconnect = { connectPopupIsOpen.value = false }
                    )
                }
                // Confirming here only closes the dialog; the typed password is not used.
                item.locked -> wifiState.update {
                    Password(
                        networkName = item.name,
                        onConfirm = { connectPopupIsOpen.value = false }
                    )
                }
                else -> {
                    // stop scanning
                    scanningState.update { false }

                    // State is set to Connecting before the popup opens, so the dialog first shows
                    // the spinner and the CANCEL button.
                    wifiState.update {
                        Connecting(
                            networkName = item.name,
                            onCancel = { connectPopupIsOpen.value = false }
                        )
                    }
                    // Uses the composition-bound scope, so the change to Success one second later
                    // is dropped only if the preview leaves composition.
                    scope.launch {
                        delay(1000)
                        wifiState.update {
                            Success(
                                networkName = item.name,
                                onDismiss = { connectPopupIsOpen.value = false }
                            )
                        }
                    }
                }
            }
            connectPopupIsOpen.value = true
        }
    )

    // The popup reads popupState on every recomposition, so a later state change, such as
    // Connecting becoming Success, redraws it in place without reopening it.
    if (connectPopupIsOpen.value) {
        WifiConnectPopup(
            state = popupState.value,
            onDismissRequest = { connectPopupIsOpen.value = false }
        )
    }
}
