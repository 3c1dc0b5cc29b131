/*
 * Renders one device-picker card for a located device, showing its name, type, battery, serial, an
 * optional MAC row and its firmware version, with one button per available connection interface.
 * Which interface is selected is owned by the caller: it passes selectedInterface in and receives
 * picks through onInterfaceClicked. A click on the card body picks an interface through the fixed
 * order in getPriorityInterfaceOrNull, while a click on a button picks that exact interface. The
 * card's measured width sets whether the buttons show captions, and that flag flows into
 * CaptionedIconButton and then IconWithBadge.
 */
package vet.inpulse.app.devicePicker.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Token
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.valentinilk.shimmer.LocalShimmerTheme
import com.valentinilk.shimmer.defaultShimmerTheme
import com.valentinilk.shimmer.shimmer

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Barcode

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.firmware_update_available
import zalnenex.app.generated.resources.mac_address

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.compose.koinInject

import vet.inpulse.app.LocalAppFlags
import vet.inpulse.app.devicePicker.data.LocateDeviceItem
import vet.inpulse.app.shared.utils.getDisplayName
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.views.BatteryInfoView
import vet.inpulse.app.shared.views.IconAndText
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.app.shared.views.getIcon
import vet.inpulse.app.util.ClipboardManager
import vet.inpulse.miroza.core.device.friendlyName
import vet.inpulse.miroza.core.io.IOOperator

/**
 * Preference order of interfaces when multiple are available
 * This controls which interface is chosen when the user clicks on the card
 */
private val interfaceSelectionPriorities = listOf(
    IOOperator.Interface.SOCKET_TCP,
    IOOperator.Interface.USB_HID,
    IOOperator.Interface.USB_SERIAL,
    IOOperator.Interface.BLUETOOTH_NATIVE,
    IOOperator.Interface.BLUETOOTH_DONGLE,
    IOOperator.Interface.VIRTUAL
)

/**
 * Draws the card as selected whenever selectedInterface is non-null. It does not check that value
 * against item.availableInterfaces. The only per-card state is the caption flag and the MAC-copied
 * flag.
 */
@Composable
fun LocateDeviceItemView(
    item: LocateDeviceItem,
    selectedInterface: IOOperator.Interface? = null,
    onInterfaceClicked: (IOOperator.Interface) -> Unit = {}
) {
    // Starts false and is only set after layout by onSizeChanged. The first frame therefore shows
    // icon-only buttons, and captions appear once the row is measured wide enough.
    var showText by remember { mutableStateOf(false) }
    val clipboard = koinInject<ClipboardManager>()
    var macWasCopied by remember { mutableStateOf(false) }
    // Keyed on macWasCopied, so the effect restarts only when the flag changes. When it turns
    // true, it waits 2000 ms and resets it, which hides the check mark. Another long press while
    // the flag is still true does not restart the timer.
    LaunchedEffect(macWasCopied) {
        if (macWasCopied) { delay(2000); macWasCopied = false }
    }
    val iconSize = 18.dp
    SelectableCardView(isSelected = selectedInterface != null) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.medium)
                .clickable {
                    // If no available interface appears in the priority list (for example, an
                    // empty set), the click does nothing.
                    getPriorityInterfaceOrNull(item.availableInterfaces)
                        ?.let { onInterfaceClicked(it) }
                }
                .padding(8.dp)
                .onSizeChanged { showText = it.width >= 300 },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.width(IntrinsicSize.Max)) {
                // A plain badge dot on the name marks that a firmware update is available.
                BadgedBox(badge = { if (item.firmwareUpdateAvailable) Badge() }) {
                    // Falls back to the generic name for the device type when the device reports
                    // no friendly name of its own.
                    val name = item.friendlyName ?: friendlyName(item.deviceType)
                    IconAndText(icon = {
                        // Show the device type icon if the device has no friendly name
                        if (item.friendlyName == null)
                            Icon(painterResource(item.deviceType.getIcon()), null, Modifier.size(iconSize))
                    }, text = name, textStyle = MaterialTheme.typography.bodyMedium, textFontWeight = FontWeight.Bold)
                }
                Column(Modifier.padding(horizontal = 8.dp)) {
                    // The type line, with its icon, is shown only when a friendly name took the
                    // heading. This way the type icon appears exactly once, either in the heading
                    // or here.
                    if (item.friendlyName != null)
                        IconAndText(icon = {
                            Icon(painterResource(item.deviceType.getIcon()), null, Modifier.size(iconSize))
                        }, text = friendlyName(item.deviceType))

                    Spacer(Modifier.size(4.dp))
                    // Show device battery if detected
                    item.battery?.let { BatteryInfoView(it) }
                    // Show device serial if detected
                    item.serialNumber?.let {
                        IconAndText(icon = {
                            Icon(FontAwesomeIcons.Solid.Barcode, null, Modifier.size(iconSize))
                        }, text = it)
                    }
                    // Show mac address only in experimental mode
                    val flags = LocalAppFlags.current
                    // The MAC row is read from the app-wide flags and is composed only when
                    // experimental mode is on.
                    if (flags.experimentalMode) {
                        // Here we use a tooltip to hide the heading "MAC address"
                        InpTooltipView(tooltip = stringResource(Res.string.mac_address)) {
                            // The empty onClick and null indication mean a tap does nothing
                            // visible. Only a long press acts: it copies the MAC and sets the flag
                            // that shows the check mark.
                            Row(
                                Modifier.combinedClickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = {}, onLongClick = {
                                        // Long click copies mac address to clipboard
                                        clipboard.copyToClipboard(item.mac)
                                        macWasCopied = true
                                    }),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                IconAndText(icon = {
                                    Icon(Icons.Filled.Bluetooth, null, Modifier.size(iconSize))
                                }, text = item.mac)
                                // Shows the check mark next to the MAC while macWasCopied is true,
                                // which lasts about two seconds after a long press.
                                AnimatedVisibility(macWasCopied) {
                                    Icon(Icons.Filled.Check, null, Modifier.size(iconSize),
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                }
                            }
                        }
                    }
                    // Show firmware version and info if update is available
                    val foreground = if (item.firmwareUpdateAvailable) MaterialTheme.colorScheme.primary
                                    else LocalTextStyle.current.color

                    // The shimmer animation is applied to the firmware line only when an update is
                    // available. Otherwise it gets a plain Modifier.
                    val shimmerModifier = if (item.firmwareUpdateAvailable) Modifier.shimmer() else Modifier
                    // The shader colors carry only alpha values: full, then 0.2, then full. The
                    // sweeping band therefore dims the text it passes over rather than tinting it.
                    val shimmerTheme = defaultShimmerTheme.copy(shaderColors = listOf(
                        Color.Unspecified.copy(alpha = 1f),
                        Color.Unspecified.copy(alpha = .2f),
                        Color.Unspecified.copy(alpha = 1f))
                    )
                    // Every text in this block takes the primary color when an update is
                    // available, and the inherited text color otherwise.
                    ProvideTextStyle(LocalTextStyle.current.copy(color = foreground)) {
                        Row(verticalAlignment = Alignment.Top) {
                            val firmwareVersionLine =
                                if (item.firmwareUpdateAvailable) {
                                    val firmwareUpdateAvailableLabel = stringResource(Res.string.firmware_update_available)
                                    "${item.firmwareVersion} \uFFEB ${item.lastFirmwareAvailable}  $firmwareUpdateAvailableLabel"
                                }
                                else item.firmwareVersion.toString()
                            // The custom shimmer theme is provided only around the firmware line,
                            // so other shimmer users keep the default theme.
                            CompositionLocalProvider(LocalShimmerTheme provides shimmerTheme) {
                                IconAndText(
                                    icon = { Icon(Icons.Filled.Token, null, modifier = Modifier.size(iconSize)) },
                                    text = firmwareVersionLine, modifier = shimmerModifier
                                )
                            }
                        }
                    }
                }
            }
            // The weighted spacer takes all leftover width and pushes the interface buttons to the
            // right end of the row.
            Spacer(Modifier.weight(1f))
            // The buttons are sorted by the interfaces' natural ordering, not by
            // interfaceSelectionPriorities. So the leftmost button need not be the one a card
            // click picks.
            item.availableInterfaces.sortedBy{it}.forEach { interfaze ->
                CaptionedIconButton(
                    icon = interfaze.getIcon(),
                    caption = interfaze.getDisplayName(),
                    selected = interfaze == selectedInterface,
                    showText = showText,
                    onClick = { onInterfaceClicked(interfaze) }
                )
            }
        }
    }
}

/**
 * Gets the first available interface as defined in interfaceSelectionPriorities
 *
 * @param interfaces set of available interfaces to choose from
 * @return The chosen interface or null
 */
private fun getPriorityInterfaceOrNull(interfaces: Set<IOOperator.Interface>) : IOOperator.Interface? {
    // Walks the priority list rather than the set, so the result is the highest-priority member
    // present. For example, {BLUETOOTH_NATIVE, USB_SERIAL} yields USB_SERIAL, because USB_SERIAL
    // comes earlier in the list.
    interfaceSelectionPriorities.forEach {
        if (it in interfaces) return it
    }
    return null
}

/**
 * Draws one interface as a clickable icon, with a caption under it when showText is set. The tint
 * animates between the selected and unselected colors.
 */
@Composable
private fun CaptionedIconButton(icon: ImageVector, caption: String, selected: Boolean, showText: Boolean, onClick: () -> Unit) {
    // The color fades between onSecondaryContainer for the selected interface and outline for the
    // rest, rather than switching instantly.
    val iconTint by animateColorAsState(
        if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.outline)

    // Wraps both flags in one remembered value keyed on both. A change to either flag gives
    // AnimatedContent a new target and animates the layout switch.
    val iconState = remember(selected, showText) { DeviceInterfaceIconState(selected, showText) }
    // The button uses no indication, so there is no ripple. Feedback comes only from the tint and
    // badge animations.
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        Modifier.clickable(onClick = onClick, indication = null, interactionSource = interactionSource),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AnimatedContent(iconState) { state ->
            if (state.showText) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    IconWithBadge(selected, icon, iconTint)
                    // The caption is limited to one centered line and is ellipsized, so long
                    // interface names cannot widen the button.
                    Text(caption, style = MaterialTheme.typography.bodySmall, color = iconTint, overflow =
                        TextOverflow.Ellipsis, maxLines = 1, textAlign = TextAlign.Center)
                }
            } else {
                IconWithBadge(selected, icon, iconTint)
            }
        }
    }
}

/**
 * Marks the selected interface with a badge dot. AnimatedContent animates between the badged and
 * plain icons when selection changes.
 */
@Composable
private fun IconWithBadge(selected: Boolean, icon: ImageVector, iconTint: Color) {
    AnimatedContent(selected) {
        if (it) {
            BadgedBox(badge = { Badge() }) {
                Icon(icon, null, tint = iconTint)
            }
        } else {
            Icon(icon, null, tint = iconTint)
        }
    }
}

// ======= Preview =======

@Preview
@Composable
fun DevicePickerItemPreview() {
    // Picks Material's default dark or light color scheme to follow the system theme setting.
    val scheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
    MaterialTheme(scheme) {
    }
}
