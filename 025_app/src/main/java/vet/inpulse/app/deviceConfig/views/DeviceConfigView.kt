/*
 * Renders a device settings screen with rows for identification, firmware, display name, Wi-Fi and
 * blood-pressure tools, plus two dialogs for editing the name and confirming a Wi-Fi disconnect.
 * DeviceConfigurationView turns nullable device data and the isDeviceConfigurable flag into
 * display text and enabled states. It lays each row out with DeviceConfigurationField inside a
 * vertically scrolling column that has an overlaid scrollbar. Apart from copying the MAC to the
 * clipboard, every user action leaves through a callback lambda, and the only state the view keeps
 * is a short-lived "copied" flag. The dialogs are separate composables that the caller shows and
 * hides, and the previews render them with fixed sample values.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DisplaySettings
import androidx.compose.material.icons.filled.LooksOne
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.material.icons.filled.TireRepair
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.configure_a_wifi_network
import zalnenex.app.generated.resources.disconnect
import zalnenex.app.generated.resources.equipment_debug_disconnect_wifi_info
import zalnenex.app.generated.resources.equipment_serial_number
import zalnenex.app.generated.resources.firmware_version_number
import zalnenex.app.generated.resources.friendly_name_chosen_for_device
import zalnenex.app.generated.resources.functionality_not_available
import zalnenex.app.generated.resources.leak_test
import zalnenex.app.generated.resources.leak_test_settings_info
import zalnenex.app.generated.resources.mac_address_of_bt_inferface
import zalnenex.app.generated.resources.nibp_calibration_settings_info
import zalnenex.app.generated.resources.nibp_calibration_text
import zalnenex.app.generated.resources.set_friendly_name
import zalnenex.app.generated.resources.wifi_configured_network
import zalnenex.app.generated.resources.wifi_disconnect_to_network_name

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.compose.koinInject

import kotlinx.coroutines.delay

import vet.inpulse.app.LocalAppFlags
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.util.ClipboardManager

/**
 * Builds the settings list from plain parameters. The Wi-Fi row appears only when wifiAvailable is
 * true. The blood-pressure block appears only when showNibpConfig is true, and its calibration row
 * also needs the experimental-mode app flag. When isDeviceConfigurable is false, the configurable
 * rows are dimmed, their clicks are disabled and their value text is swapped for the "not
 * available" string.
 */
@Composable
fun DeviceConfigurationView(
    modifier: Modifier = Modifier,
    mac: String?,
    serial: String?,
    showNibpConfig: Boolean,
    firmwareVersion: String?,
    hasFirmwareUpdateAvailable: Boolean,
    isDeviceConfigurable: Boolean,
    friendlyName: String?,
    wifiAvailable: Boolean,
    wifi: String?,
    onFirmwareClicked: () -> Unit,
    onFriendlyNameClicked: () -> Unit,
    onWifiClicked: () -> Unit,
    onWifiClearClicked: () -> Unit,
    onNibpCalibrationClicked: () -> Unit,
    onNibpLeakTestClicked: () -> Unit,
) {
    // Resolved once per composition so the derived texts below can reuse the same localized
    // message.
    val unsupportedFunctionality = stringResource(Res.string.functionality_not_available)

    // The remember keys matter because serial and isDeviceConfigurable are plain parameters, not
    // State objects. derivedStateOf alone would not notice when they change, so the keys rebuild
    // the derived value. A null serial on a configurable device shows as an empty string.
    val serialText by remember(serial, isDeviceConfigurable) {
        derivedStateOf { if (isDeviceConfigurable) serial.orEmpty() else unsupportedFunctionality }
    }

    // Keeps the version and appends the warning, so firmwareVersion "31" on a non-configurable
    // device reads "31 - " followed by the unavailable message. A null version on a configurable
    // device gives "".
    val firmwareVersionText by remember(firmwareVersion, isDeviceConfigurable) {
        derivedStateOf {
            buildString {
                append(firmwareVersion.orEmpty())
                if (!isDeviceConfigurable) append(" - $unsupportedFunctionality")
            }
        }
    }

    // Drives both the click handling and the colors of the firmware row, so an unknown version
    // keeps the row inert even on a configurable device.
    val firmwareIsEnabled by remember(firmwareVersion, isDeviceConfigurable) {
        derivedStateOf { firmwareVersion != null && isDeviceConfigurable }
    }

    val friendlyNameText by remember(friendlyName, isDeviceConfigurable) {
        derivedStateOf { if (isDeviceConfigurable) friendlyName.orEmpty() else unsupportedFunctionality }
    }

    // Same rule as the serial text: a null network name on a configurable device shows as an empty
    // string.
    val wifiText by remember(wifi, isDeviceConfigurable) {
        derivedStateOf { if (isDeviceConfigurable) wifi.orEmpty() else unsupportedFunctionality }
    }

    // The clipboard helper comes from Koin and the app flags come from a composition local. Both
    // are read here so that the row callbacks and the NIBP visibility check can use them.
    val clipboard = koinInject<ClipboardManager>()
    val appFlags = LocalAppFlags.current

    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The same scroll state feeds the column and the scrollbar adapter, so the scrollbar
        // follows the column's position.
        val scrollState = rememberScrollState()
        val scrollbar = inpRememberScrollbarAdapter(scrollState)

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Set by a long-press on the MAC row. It drives the check icon, the text pulse and the
            // reset timer below.
            var textWasCopied by remember { mutableStateOf(false) }

            // The effect is keyed on the flag. Setting it to true starts a 2000 ms wait and then
            // clears it. Long-pressing again while the flag is still true does not change the key,
            // so the timer is not restarted.
            LaunchedEffect(textWasCopied) {
                if (textWasCopied) {
                    delay(2000)
                    textWasCopied = false
                }
            }

            // Grows the MAC text to 1.02 while the flag is set and springs it back to 1
            // afterwards. The medium-bouncy, low-stiffness spring gives a short wobble.
            val scale by animateFloatAsState(
                if (textWasCopied) 1.02f else 1f,
                spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessLow),
            )

            // Device identification
            DeviceConfigurationField(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        enabled = mac != null,
                        onLongClick = {
                            clipboard.copyToClipboard(mac.orEmpty())
                            textWasCopied = true
                        },
                        onClick = {},
                    ),
                title = "MAC",
                icon = Icons.Default.Bluetooth,
                description = stringResource(Res.string.mac_address_of_bt_inferface),
                text = mac.orEmpty(),
                textScale = scale,
                textSupportIcon = {
                    AnimatedVisibility(textWasCopied) {
                        // it is the field's animated content color, so the check mark dims along
                        // with the row.
                        Icon(Icons.Default.Check, null, Modifier.size(18.dp), it)
                    }
                },
                trailingIcons = {},
            )

            // No clickable modifier, so this row is display only. It looks enabled only when a
            // serial exists and the device is configurable.
            DeviceConfigurationField(
                modifier = Modifier.fillMaxWidth(),
                title = "Serial",
                icon = Icons.Default.Numbers,
                description = stringResource(Res.string.equipment_serial_number),
                text = serialText,
                enabled = serial != null && isDeviceConfigurable,
                trailingIcons = {},
            )

            // Firmware configuration
            DeviceConfigurationField(
                modifier = Modifier.fillMaxWidth().clickable(
                    enabled = firmwareIsEnabled,
                    onClick = onFirmwareClicked,
                ),
                title = "Firmware",
                icon = Icons.AutoMirrored.Filled.InsertDriveFile,
                description = stringResource(Res.string.firmware_version_number),
                text = firmwareVersionText,
                enabled = firmwareIsEnabled,
                badge = { if (hasFirmwareUpdateAvailable) Badge() },
            )

            // Basic equipment configuration
            DeviceConfigurationField(
                modifier = Modifier.fillMaxWidth().clickable(
                    enabled = isDeviceConfigurable,
                    onClick = onFriendlyNameClicked,
                ),
                title = stringResource(Res.string.set_friendly_name),
                icon = Icons.Default.LooksOne,
                description = stringResource(Res.string.friendly_name_chosen_for_device),
                text = friendlyNameText,
                enabled = isDeviceConfigurable,
            )

            // With wifiAvailable false the row is left out entirely rather than shown disabled.
            if (wifiAvailable) {
                // Wi-Fi adjustment
                DeviceConfigurationField(
                    modifier = Modifier.fillMaxWidth().clickable(
                        enabled = isDeviceConfigurable,
                        onClick = onWifiClicked,
                    ),
                    title = "Wi-Fi",
                    icon = Icons.Default.Wifi,
                    description = when (wifi.isNullOrEmpty()) {
                        // A null or empty network name both count as "not configured" and show the
                        // prompt to set up a network.
                        true -> stringResource(Res.string.configure_a_wifi_network)
                        false -> stringResource(Res.string.wifi_configured_network)
                    },
                    text = wifiText,
                    enabled = isDeviceConfigurable,
                    trailingIcons = {
                        AnimatedVisibility(!wifi.isNullOrEmpty()) {
                            // The clear button is shown only while a network name is set. It calls
                            // onWifiClearClicked, while a tap on the rest of the row calls
                            // onWifiClicked. The chevron after it is always shown.
                            IconButton(onClick = onWifiClearClicked) {
                                Icon(Icons.Default.Clear, null, tint = it)
                            }
                        }
                        Icon(Icons.Default.ChevronRight, null, tint = it)
                    },
                )
            }

            // Both rows in this block pass empty text and keep the default enabled = true. Only
            // their click handling depends on isDeviceConfigurable, so their colors stay normal.
            if (showNibpConfig) {
                // Blood pressure adjustment
                if (appFlags.experimentalMode) {
                    // Calibration is offered only when the app runs in experimental mode. The leak
                    // test below has no such condition.
                    DeviceConfigurationField(
                        modifier = Modifier.fillMaxWidth().clickable(
                            enabled = isDeviceConfigurable,
                            onClick = onNibpCalibrationClicked,
                        ),
                        title = stringResource(Res.string.nibp_calibration_text),
                        icon = Icons.Default.DisplaySettings,
                        description = stringResource(Res.string.nibp_calibration_settings_info),
                        text = "",
                    )
                }

                // The leak-test row has no value text; tapping it only reports the click to the
                // caller.
                DeviceConfigurationField(
                    modifier = Modifier.fillMaxWidth().clickable(
                        enabled = isDeviceConfigurable,
                        onClick = onNibpLeakTestClicked,
                    ),
                    title = stringResource(Res.string.leak_test),
                    icon = Icons.Default.TireRepair,
                    description = stringResource(Res.string.leak_test_settings_info),
                    text = "",
                )
            }
        }

        // Placed in the Box outside the scrolling column, so it stays fixed at the end-center edge
        // while the content scrolls.
        InpScrollbarView(scrollbar, Modifier.align(Alignment.CenterEnd), isVertical = true)
    }
}

/**
 * Draws one settings row: a large icon, a title that can carry a badge, a description and a value
 * line, followed by optional trailing icons. The enabled flag only changes colors, since clicks
 * come from the caller's modifier. Both slot lambdas receive the current content color so their
 * icons can match the row.
 */
@Composable
fun DeviceConfigurationField(
    modifier: Modifier = Modifier,
    title: String,
    description: String,
    icon: ImageVector,
    text: String,
    textScale: Float = 1f,
    enabled: Boolean = true,
    textSupportIcon: @Composable RowScope.(Color) -> Unit = {},
    trailingIcons: @Composable RowScope.(Color) -> Unit = {},
    badge: @Composable BoxScope.() -> Unit = {},
) {
    // Animates between the full onSurface color and a dimmed onSurfaceVariant at 0.7 alpha when
    // enabled flips.
    val contentColor by animateColorAsState(
        when {
            enabled -> MaterialTheme.colorScheme.onSurface
            else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
        },
    )

    // The description color drops from 0.7 to 0.5 alpha when the row is disabled, so it always
    // stays fainter than the title.
    val supportContentColor by animateColorAsState(
        when {
            enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
            else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        },
    )

    // The clip comes before the caller's modifier, so any clickable the caller adds has its ripple
    // confined to the medium rounded shape.
    Row(
        modifier = Modifier.clip(MaterialTheme.shapes.medium).then(modifier),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The empty content description leaves the icon unlabeled for accessibility.
        Icon(icon, "", Modifier.size(48.dp), contentColor)

        // weight(1f) lets the text column take the remaining width, which keeps the trailing icons
        // pushed to the end.
        Column(Modifier.weight(1f)) {
            // The badge slot attaches to the title. The firmware row uses it to mark an available
            // update.
            BadgedBox(badge) {
                Text(
                    text = title,
                    color = contentColor,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            Text(
                text = description,
                color = supportContentColor,
                style = MaterialTheme.typography.bodyMedium,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The scale modifier only affects drawing, so the pulse of the MAC text does not
                // shift the surrounding layout.
                Text(
                    text = text,
                    modifier = Modifier.scale(textScale),
                    color = contentColor,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // Placed right after the value text, which is where the MAC row shows its copied
                // check mark.
                textSupportIcon(contentColor)
            }
        }

        // Drawn at the row's end and given the same color as the text.
        trailingIcons(contentColor)
    }
}

/**
 * A dialog with a single-line field prefilled with the current name. Confirming sends the typed
 * text to confirmButton, either through the button or by releasing Enter. The dialog never closes
 * itself, so the caller must hide it in onDismissRequest or in confirmButton.
 */
@Composable
fun FriendlyNameConfigurationPopup(
    title: String,
    initialFriendlyName: String,
    onDismissRequest: () -> Unit,
    confirmButton: (String) -> Unit,
    confirmButtonText: String,
) {
    // Remembered without a key, so the field keeps the user's edits. It also ignores later changes
    // to initialFriendlyName while the dialog stays composed.
    val textField = remember { mutableStateOf(initialFriendlyName) }

    Dialog(onDismissRequest = onDismissRequest) {
        // Confirms the typed name when Enter is released
        val keyHandler = remember(confirmButton) {
            { event: KeyEvent ->
                if (event.type == KeyEventType.KeyUp && event.key == Key.Enter) {
                    confirmButton(textField.value)
                    true
                } else {
                    false
                }
            }
        }

        // The key handler sits on the dialog's outer column, so it sees Enter events that reach
        // the column from the focused text field.
        Column(
            modifier = Modifier
                .onKeyEvent(keyHandler)
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )

            // singleLine keeps Enter from inserting a line break, which leaves the key free for
            // the confirm handler above.
            OutlinedTextField(
                modifier = Modifier.fillMaxWidth(),
                value = textField.value,
                label = { Text(stringResource(Res.string.set_friendly_name)) },
                singleLine = true,
                onValueChange = { textField.value = it },
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = onDismissRequest,
                    content = { Text(stringResource(Res.string.cancel)) },
                )

                // Sends the same current text as the Enter key path.
                Button(onClick = { confirmButton(textField.value) }) {
                    Text(confirmButtonText)
                }
            }
        }
    }
}

/**
 * Asks the user to confirm disconnecting from the named network. The network name is formatted
 * into the title string. Disconnect calls onConfirmAction, while Cancel and a tap outside both
 * call onDismissRequest.
 */
@Composable
fun ConfirmDisconnectWifiPopup(
    wifiNetworkName: String,
    onDismissRequest: () -> Unit,
    onConfirmAction: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(
                onClick = onConfirmAction,
                content = { Text(stringResource(Res.string.disconnect)) },
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismissRequest,
                content = { Text(stringResource(Res.string.cancel)) },
            )
        },
        title = { Text(stringResource(Res.string.wifi_disconnect_to_network_name, wifiNetworkName)) },
        text = { Text(stringResource(Res.string.equipment_debug_disconnect_wifi_info)) },
    )
}

/**
 * Shows a row with all defaults, so it is enabled with no badge, slots or scaling.
 */
@Preview
@Composable
fun DeviceReadOnlyConfigurationPreview() {
    DeviceConfigurationField(
        title = "Title",
        description = "Description",
        icon = Icons.Default.BrokenImage,
        text = "Name",
    )
}

@Preview
@Composable
fun DeviceWifiConfigurationPreview() {
    MaterialTheme {
    }
}

/**
 * Shows the name dialog with sample text.
 */
@Preview
@Composable
fun FriendlyNamePopupPreview() {
    var isOpen by remember { mutableStateOf(true) }
    FriendlyNameConfigurationPopup(
        title = "Nome amigável",
        initialFriendlyName = "Testing Name",
        onDismissRequest = { isOpen = false },
        confirmButton = {},
        confirmButtonText = "Salvar",
    )
}

/**
 * Renders the full list on a configurable device. The firmware badge is shown, the null wifi value
 * gives the setup prompt with no clear button, and the blood-pressure block is hidden.
 */
@Preview
@Composable
fun DeviceConfigurationViewPreview() {
    DeviceConfigurationView(
        mac = "12:34:45:67:12:12",
        serial = "1238123",
        showNibpConfig = false,
        firmwareVersion = "31",
        hasFirmwareUpdateAvailable = true,
        isDeviceConfigurable = true,
        friendlyName = "Monitor Clínica",
        wifiAvailable = true,
        wifi = null,
        onFirmwareClicked = {},
        onFriendlyNameClicked = {},
        onWifiClicked = {},
        onWifiClearClicked = {},
        onNibpCalibrationClicked = {},
        onNibpLeakTestClicked = {},
    )
}
