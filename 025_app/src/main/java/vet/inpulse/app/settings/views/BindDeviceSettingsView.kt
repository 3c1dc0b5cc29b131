/*
 * Renders the settings section for binding a device for automatic connection.
 * BindDeviceSettingsView shows a fixed description, then an animated panel that depends on whether
 * boundDevice is null. A bound device is shown through DeviceInfoView with an unlink button;
 * otherwise only a link button appears. Neither composable keeps state: the caller owns the bound
 * device, handles the two request callbacks and passes a new boundDevice, which starts the
 * transition.
 */
package vet.inpulse.app.settings.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Barcode
import compose.icons.fontawesomeicons.solid.Qrcode

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.automatic_connection_configuration_message
import zalnenex.app.generated.resources.automatic_connection_to_the_device
import zalnenex.app.generated.resources.link_device
import zalnenex.app.generated.resources.unlink_device

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.DefaultButton
import vet.inpulse.app.shared.views.IconAndText
import vet.inpulse.app.shared.views.icon
import vet.inpulse.miroza.core.device.friendlyName
import vet.inpulse.miroza.core.locator.DeviceInfo

@Composable
fun BindDeviceSettingsView(
    modifier: Modifier,
    boundDevice: DeviceInfo?,
    unbidDeviceRequest: () -> Unit,
    bindDeviceRequest: () -> Unit
) {
    // The item's support panel holds the description and the bind or unbind controls, both
    // indented by 32dp from the start edge.
    SettingsSectionItemView(
        modifier = modifier,
        title = stringResource(Res.string.automatic_connection_to_the_device).toAnnotatedString(),
        icon = {
            Icon(
                modifier = Modifier.size(24.dp),
                imageVector = FontAwesomeIcons.Solid.Qrcode,
                contentDescription = null
            )
        },
        supportPanel = {
            SettingsItemDescriptionView(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 32.dp,
                        top = 0.dp,
                        end = 0.dp,
                        bottom = 4.dp
                    ),
                text = stringResource(Res.string.automatic_connection_configuration_message)
            )
            AnimatedContent(
                targetState = boundDevice,
            ) { device ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 32.dp,
                            top = 4.dp,
                            bottom = 4.dp
                        ),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Use the lambda's device rather than boundDevice. AnimatedContent composes
                    // the outgoing and incoming states at the same time, so the leaving content
                    // must render its own old value.
                    if (device != null) {
                        DeviceInfoView(
                            modifier = Modifier.fillMaxWidth(),
                            device = device
                        )
                        // Clicking only calls the callback. The panel keeps showing the device
                        // until the caller passes null as boundDevice.
                        DefaultButton(
                            onClick = unbidDeviceRequest,
                            text = stringResource(Res.string.unlink_device),
                            iconImageVector = null,
                        )
                    } else {
                        DefaultButton(
                            onClick = bindDeviceRequest,
                            text = stringResource(Res.string.link_device),
                            iconImageVector = null,
                        )
                    }
                }
            }
        }
    )
}

/**
 * Lays out up to three rows: name, device type and serial number. For example, a friendly name
 * "Clinic A" with serial "123" gives a bold "Clinic A" row with no icon, a type row with the type
 * icon and a serial row with a barcode icon. With neither value set, a single bold row shows the
 * type name with its icon.
 */
@Composable
fun DeviceInfoView(
    modifier: Modifier,
    device: DeviceInfo
) {
    val iconSize = 18.dp
    val deviceType = device.deviceType
    val serialNumber = device.serialNumber
    // This is the device's own optional name, separate from deviceType.friendlyName(). Keeping it
    // in a local makes each null check below and its use read the same value.
    val friendlyName = device.friendlyName

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The device type icon goes here only when no friendly name is shown above it
        IconAndText(
            text = friendlyName ?: deviceType.friendlyName(),
            icon = {
                if (friendlyName == null) {
                    // The icon slot stays empty when a friendly name is shown, so the type icon
                    // appears only once, on the type row below.
                    Icon(
                        modifier = Modifier.size(iconSize),
                        painter = painterResource(deviceType.icon),
                        contentDescription = null
                    )
                }
            },
            textStyle = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold
        )

        // The type row is added only in this case, because without a friendly name the first row
        // already shows the type name.
        if (friendlyName != null) {
            IconAndText(
                text = deviceType.friendlyName(),
                icon = {
                    Icon(
                        modifier = Modifier.size(iconSize),
                        painter = painterResource(deviceType.icon),
                        contentDescription = null
                    )
                }
            )
        }

        // The serial row is left out when the device reports no serial number.
        if (serialNumber != null) {
            IconAndText(
                text = serialNumber,
                icon = {
                    Icon(
                        modifier = Modifier.size(iconSize),
                        imageVector = FontAwesomeIcons.Solid.Barcode,
                        contentDescription = null
                    )
                }
            )
        }
    }
}
