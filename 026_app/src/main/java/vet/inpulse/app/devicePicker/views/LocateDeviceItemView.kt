/*
 * Renders one device-picker row as a selectable card: name and type, battery, serial number, an
 * optional MAC line, firmware version, then one button per available connection interface and an
 * optional forget button. A tap on the row picks the highest-ranked available interface from
 * interfaceSelectionPriorities, and a button passes its own interface; both go through the same
 * callback. The card counts as selected whenever a selected interface is passed in, and that value
 * also decides which button is highlighted. The measured row width decides whether the buttons
 * show captions. A long press on the MAC copies it and shows a check mark for two seconds.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Token
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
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
import zalnenex.app.generated.resources.device_picker_forget_device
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
import vet.inpulse.app.shared.views.icon
import vet.inpulse.app.util.ClipboardManager
import vet.inpulse.miroza.core.device.friendlyName
import vet.inpulse.miroza.core.io.IOOperator

/**
 * Ranking where a lower index wins, used both for the default pick on a row tap and for button
 * order. Example: available {BLUETOOTH_NATIVE, USB_SERIAL} gives USB_SERIAL (index 2) over
 * BLUETOOTH_NATIVE (index 3). An interface missing from this list has indexOf -1, so sortedBy puts
 * its button first, yet the row tap never picks it.
 */
private val interfaceSelectionPriorities = listOf(
    IOOperator.Interface.SOCKET_TCP,
    IOOperator.Interface.USB_HID,
    IOOperator.Interface.USB_SERIAL,
    IOOperator.Interface.BLUETOOTH_NATIVE,
    IOOperator.Interface.BLUETOOTH_DONGLE,
    IOOperator.Interface.VIRTUAL,
)

/**
 * A non-null selectedInterfaceIfSelectedItemIf marks the whole card as selected and names the
 * highlighted button. A null onForgetRequested hides both the divider and the forget button.
 */
@Composable
fun LocateDeviceItemView(
    item: LocateDeviceItem,
    selectedInterfaceIfSelectedItemIf: IOOperator.Interface? = null,
    onItemInterfaceSelected: (iface: IOOperator.Interface) -> Unit = {},
    onForgetRequested: (() -> Unit)? = null,
) {
    val selectedInterface = selectedInterfaceIfSelectedItemIf
    val onInterfaceClicked = onItemInterfaceSelected
    val onForgetClicked = onForgetRequested
    // Starts false, so the first frame shows icon-only buttons until onSizeChanged reports a
    // width.
    var showText by remember { mutableStateOf(false) }
    val clipboard = koinInject<ClipboardManager>()
    // Drives the check mark next to the MAC. It is set by the long press and cleared by the effect
    // below.
    var macWasCopied by remember { mutableStateOf(false) }

    // The effect is keyed on the flag, so it restarts only when the value changes. A second copy
    // while the flag is still true changes nothing and does not extend the 2000 ms wait.
    LaunchedEffect(macWasCopied) {
        if (macWasCopied) {
            delay(2000)
            macWasCopied = false
        }
    }
    val iconSize = 18.dp
    SelectableCardView(
        isSelected = selectedInterface != null,
    ) {
        // clip comes before clickable so the ripple follows the medium shape. padding comes after
        // clickable so the padded border also takes taps. onSizeChanged sits after padding, so it
        // sees the inner width in pixels, not dp. Captions appear at 300 px or more.
        Row(modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .clickable {
                // If no available interface is in the ranking (for example, an empty set), a row
                // tap does nothing.
                val priorityInterface = item.availableInterfaces.getPriorityInterfaceOrNull()
                if (priorityInterface != null) {
                    onInterfaceClicked(priorityInterface)
                }
            }
            .padding(8.dp)
            .onSizeChanged { showText = it.width >= 300 },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // IntrinsicSize.Max makes this column as wide as its widest line. The spacer after it
            // can then push the buttons to the far end.
            Column(
                modifier = Modifier.width(IntrinsicSize.Max),
                horizontalAlignment = Alignment.Start,
            ) {
                // Shows a plain dot badge on the title only when a firmware update is available.
                BadgedBox(badge = {
                    if (item.firmwareUpdateAvailable) Badge()
                }) {
                    // With a friendly name, the title shows that name without an icon, and the
                    // type with its icon moves to the second line (see the check below). Without
                    // one, the title shows the type icon and type name.
                    IconAndText(
                        icon = { if (item.friendlyName == null) Icon(painterResource(item.deviceType.icon), null, Modifier.size(iconSize)) },
                        text = item.friendlyName ?: item.deviceType.friendlyName(),
                        textStyle = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }

                Column(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    horizontalAlignment = Alignment.Start,

                    ) {

                    if (item.friendlyName != null) {
                        IconAndText(
                            icon = { Icon(painterResource(item.deviceType.icon), null, Modifier.size(iconSize)) },
                            text = item.deviceType.friendlyName(),
                        )
                    }
                    Spacer(Modifier.size(4.dp))
                    if (item.battery != null) {
                        BatteryInfoView(item.battery)
                    }
                    item.serialNumber?.let { serialNumber ->
                        IconAndText(
                            icon = { Icon(
                                FontAwesomeIcons.Solid.Barcode,
                                null,
                                Modifier.size(iconSize)
                            ) },
                            text = serialNumber,
                        )
                    }
                    // The MAC line is shown only when the experimentalMode flag from LocalAppFlags
                    // is on.
                    if (LocalAppFlags.current.experimentalMode) {
                        InpTooltipView(
                            contentDescription = stringResource(Res.string.mac_address)
                        ) {
                            // Gives a long-press target with no press indication. The empty
                            // onClick means a plain tap here does nothing.
                            val source = remember { MutableInteractionSource() }
                            //Just for copying to clipboard
                            Row(modifier = Modifier.combinedClickable(interactionSource = source, indication = null, onLongClick = {
                                clipboard.copyToClipboard(item.mac)

                                macWasCopied = true
                            }, onClick = {}),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                IconAndText(
                                    icon = { Icon(
                                        Icons.Filled.Bluetooth,
                                        null,
                                        Modifier.size(iconSize)
                                    ) },
                                    text = item.mac,
                                )
                                // Stays visible while macWasCopied is true, that is, for about two
                                // seconds after a copy.
                                AnimatedVisibility(visible = macWasCopied) {
                                    Icon(
                                        Icons.Filled.Check,
                                        null,
                                        Modifier.size(iconSize),
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            }
                        }
                    }

                    val firmwareUpdateAvailable = item.firmwareUpdateAvailable
                    // An available update tints the whole firmware line, icon and text, with the
                    // primary colour through ProvideTextStyle. Otherwise the inherited text colour
                    // is kept.
                    val fwVersionColor = when {
                        firmwareUpdateAvailable -> MaterialTheme.colorScheme.primary
                        else -> LocalTextStyle.current.color
                    }
                    // The shimmer animation is applied only when an update is available. Otherwise
                    // the plain Modifier leaves the line static.
                    val shimmerModifier = when {
                        firmwareUpdateAvailable -> Modifier.shimmer()
                        else -> Modifier
                    }

                    // A shimmer theme whose three shader colours differ only in alpha (1, 0.2, 1).
                    val newTheme = defaultShimmerTheme.copy(
                        shaderColors = listOf(
                            Color.Unspecified.copy(alpha = 1f),
                            Color.Unspecified.copy(alpha = .2f),
                            Color.Unspecified.copy(alpha = 1f),
                        )
                    )

                    ProvideTextStyle(LocalTextStyle.current.copy(color = fwVersionColor)) {
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            val fwVersionLabel = when {
                                // Example: version 1.2 with 1.3 available renders as "1.2 ￫ 1.3  "
                                // followed by the localized update text. Without an update, only
                                // the version's toString is shown.
                                firmwareUpdateAvailable -> "${item.firmwareVersion} \uffeb ${item.lastFirmwareAvailable}  ${stringResource(Res.string.firmware_update_available)}"
                                else -> item.firmwareVersion.toString()
                            }
                            // The custom shimmer theme is provided only around this line, so the
                            // shimmer modifier here reads it instead of the default.
                            CompositionLocalProvider(LocalShimmerTheme provides newTheme) {
                                IconAndText(
                                    icon = {
                                        Icon(
                                            Icons.Filled.Token,
                                            null,
                                            Modifier.size(iconSize)
                                        )
                                    },
                                    text = fwVersionLabel,
                                    modifier = shimmerModifier,
                                )
                            }
                        }
                    }

                }
            }

            // Takes all leftover width, pushing the interface and forget buttons to the row's end.
            Spacer(Modifier.weight(1f))

            // Order the interface buttons by the same priority used for the default selection
            item.availableInterfaces.sortedBy { interfaceSelectionPriorities.indexOf(it) }.forEach { iface ->
                CaptionedIconButton(
                    icon = iface.getIcon(),
                    caption = iface.getDisplayName(),
                    selected = iface == selectedInterface,
                    showText = showText,
                    onClick = {
                        onInterfaceClicked(iface)
                    }
                )
            }
            // The divider height follows the caption mode: 48 dp with captions, 24 dp for icons
            // only.
            if (onForgetClicked != null) {
                VerticalDivider(modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .height(
                        if (showText) 48.dp
                        else 24.dp
                    ),
                    color = MaterialTheme.colorScheme.outlineVariant)
                // Reuses the card's selection state only to switch its tint.
                // showBadgeOnSelected=false keeps the selection badge off this button.
                CaptionedIconButton(
                    icon = Icons.Outlined.Delete,
                    caption = stringResource(Res.string.device_picker_forget_device),
                    selected = selectedInterface != null,
                    showText = showText,
                    onClick = onForgetClicked,
                    showBadgeOnSelected = false,
                )
            }
        }
    }
}

/**
 * Walks the ranking rather than the set, so the result is the first ranked interface the set
 * contains. It returns null for an empty set or one holding only unranked interfaces.
 */
private fun Set<IOOperator.Interface>.getPriorityInterfaceOrNull(): IOOperator.Interface? {
    return interfaceSelectionPriorities.firstOrNull { contains(it) }
}

/**
 * An icon button with an optional one-line caption below it. It animates its tint, its badge and
 * the switch between the with-caption and icon-only layouts.
 */
@Composable
private fun CaptionedIconButton(
    icon: ImageVector,
    caption: String,
    selected: Boolean,
    showText: Boolean,
    onClick: () -> Unit,
    showBadgeOnSelected: Boolean = true,
) {
    // Animates between onSecondaryContainer (selected) and outline (not selected). The same tint
    // colours both the icon and the caption.
    val tint by animateColorAsState(if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.outline)

    // Bundles both flags into one remembered value. The data class equality lets AnimatedContent
    // below animate only when either flag actually changes.
    val state = remember(selected, showText) { InterfaceButtonState(selected, showText) }

    // A local composable, so both layout branches share the same badge logic and tint.
    @Composable
    fun IconWithBadge() {
        // The badge shows only when the button is selected and showBadgeOnSelected is true, and it
        // cross-fades in and out through AnimatedContent.
        AnimatedContent(selected && showBadgeOnSelected) { badge ->
            if (badge) {
                BadgedBox(badge = { Badge() }) {
                    Icon(icon, null, tint = tint)
                }
            } else {
                Icon(icon, null, tint = tint)
            }
        }
    }

    // indication = null removes the press ripple. The lambda wrapper calls the onClick from the
    // current composition.
    Column(
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { onClick() }
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The animation is keyed on both flags, so a selection change also runs a content
        // transition, even though only showText chooses the layout.
        AnimatedContent(state) { st ->
            if (st.showText) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    IconWithBadge()
                    // The caption is held to one line and ellipsized, so a long interface name
                    // cannot grow the button's height.
                    Text(
                        text = caption,
                        color = tint,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            } else {
                IconWithBadge()
            }
        }
    }
}

@Preview
@Composable
fun DevicePickerItemPreview() {
    val darkMode = isSystemInDarkTheme()
    // Picks the dark or light default colour scheme from the system setting.
    MaterialTheme(if (darkMode) {
        darkColorScheme()
    } else {
        lightColorScheme()
    }) {
    }
}

/**
 * Two display flags of an interface button: selection and caption visibility.
 */
private data class InterfaceButtonState(
    val selected: Boolean,
    val showText: Boolean,
)
