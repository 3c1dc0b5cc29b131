/*
 * Builds the settings entry for automatically connecting to a device. The entry shows an
 * explanatory message, then one of two views depending on whether a device is bound. With a bound
 * device it shows that device's details and an unbind button; with none it shows a centered bind
 * button. No state is held here: the caller supplies the bound device and both callbacks, and a
 * click only reports the request upward.
 */
package vet.inpulse.app.settings.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Barcode
import compose.icons.fontawesomeicons.solid.Link
import compose.icons.fontawesomeicons.solid.Unlink

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.automatic_connection_configuration_message
import zalnenex.app.generated.resources.automatic_connection_to_the_device
import zalnenex.app.generated.resources.unbind_device

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.IconAndText
import vet.inpulse.app.shared.views.getIcon
import vet.inpulse.miroza.core.device.friendlyName
import vet.inpulse.miroza.core.locator.DeviceInfo

/**
 * The description slot switches its content based on boundDevice alone, so the caller must pass a
 * new value after a bind or unbind completes for the view to change.
 */
@Composable
fun BindDeviceSettingsView(
    modifier: Modifier,
    boundDevice: DeviceInfo?,
    unbidDeviceRequest: () -> Unit,
    bindDeviceRequest: () -> Unit
) {
    SettingsSectionItemView(modifier, stringResource(Res.string.automatic_connection_to_the_device).toAnnotatedString(), false, icon = {
        Icon(
            FontAwesomeIcons.Solid.Link,
            null
        )
    }, description = {
        SettingsItemDescriptionView(
            stringResource(Res.string.automatic_connection_configuration_message),
            Modifier
                .fillMaxWidth()
                .padding(start = 32.dp, bottom = 4.dp)
        )
        AnimatedContent(boundDevice) {
            // AnimatedContent hands each branch its own target state as it, so during a transition
            // the outgoing and incoming content each render the value they were created with, not
            // the current boundDevice.
            if (it != null) {
                Column {
                    DeviceInfoView(
                        Modifier,
                        it
                    )
                    // Clicking only invokes the caller's callback; the shown details stay until
                    // boundDevice becomes null.
                    TextButton(
                        onClick = { unbidDeviceRequest() },
                    ) {
                        IconAndText(
                            {
                                Icon(
                                    FontAwesomeIcons.Solid.Unlink,
                                    contentDescription = stringResource(Res.string.unbind_device)
                                )
                            },
                            stringResource(Res.string.unbind_device),
                        )
                    }
                }
            } else {
                // With no bound device the button is centered across the full width, unlike the
                // start-aligned device details.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    TextButton(
                        onClick = { bindDeviceRequest() },
                    ) {
                        IconAndText(
                            {
                                Icon(
                                    FontAwesomeIcons.Solid.Link,
                                    contentDescription = stringResource(Res.string.automatic_connection_to_the_device)
                                )
                            },
                            stringResource(Res.string.automatic_connection_to_the_device),
                        )
                    }
                }
            }
        }
    })
}

/**
 * Lays out the device as a start-aligned column of up to three icon-and-text rows: a bold title,
 * the device type when a friendly name exists, and the serial number when present.
 */
@Composable
fun DeviceInfoView(
    modifier: Modifier,
    device: DeviceInfo
) {
    // One size is shared by all three icons so the rows line up.
    val iconSize = 18.dp
    val deviceType = device.deviceType
    val serialNumber = device.serialNumber
    val friendlyName = device.friendlyName
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        IconAndText(
            {
                // The type icon appears exactly once. Without a friendly name, the type name is
                // the bold title and the icon sits beside it. With a friendly name such as "Bench
                // A", the title is "Bench A" with no icon, and the icon moves to the second row.
                if (friendlyName == null) {
                    Icon(
                        painterResource(getIcon(deviceType)),
                        null,
                        modifier = Modifier.size(iconSize)
                    )
                }
            },
            friendlyName ?: deviceType.friendlyName(),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        // This row repeats the type only when the title shows the friendly name instead.
        if (friendlyName != null) {
            IconAndText(
                {
                    Icon(
                        painterResource(getIcon(deviceType)),
                        null,
                        modifier = Modifier.size(iconSize)
                    )
                },
                deviceType.friendlyName()
            )
        }
        // A device without a serial number simply omits this row.
        if (serialNumber != null) {
            IconAndText(
                {
                    Icon(
                        FontAwesomeIcons.Solid.Barcode,
                        null,
                        modifier = Modifier.size(iconSize)
                    )
                },
                serialNumber
            )
        }
    }
}
