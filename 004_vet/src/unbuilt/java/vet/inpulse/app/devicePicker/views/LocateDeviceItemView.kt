/*
 * Renders one row of a device picker: a card that shows a located device's badge, name, battery,
 * serial number and firmware details, followed by one tappable icon for each of its available
 * connection interfaces. A fixed priority list ranks the interfaces. Tapping the row body reports
 * the highest-ranked available interface, and tapping an icon reports that exact interface, both
 * through onInterfaceClicked. The card looks selected whenever selectedInterface is non-null, and
 * the measured row width decides whether the interface icons carry captions. Caption and selection
 * changes animate through AnimatedContent, and the icon tint animates between theme colors.
 */
package vet.inpulse.app.devicePicker.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.valentinilk.shimmer.defaultShimmerTheme
import com.valentinilk.shimmer.shimmer

import vet.inpulse.app.devicePicker.data.LocateDeviceItem
import vet.inpulse.app.shared.utils.getDisplayName
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.views.BatteryInfoView
import vet.inpulse.app.shared.views.IconAndText
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.miroza.core.device.friendlyName
import vet.inpulse.miroza.core.io.IOOperator
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Earlier entries win. This order decides both which interface a row-level click reports and the
 * left-to-right order of the interface icons.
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
 * Walks the priority list rather than the set, so only list order matters: {BLUETOOTH_NATIVE,
 * USB_SERIAL} yields USB_SERIAL. Returns null for an empty set, or for a set holding only
 * interfaces absent from the list.
 */
private fun Set<IOOperator.Interface>.getPriorityInterfaceOrNull(): IOOperator.Interface? =
    interfaceSelectionPriorities.firstOrNull { this.contains(it) }

@Composable
fun LocateDeviceItemView(
    item: LocateDeviceItem,
    selectedInterface: IOOperator.Interface? = null,
    onInterfaceClicked: (IOOperator.Interface) -> Unit = {}
) {
    // Only onSizeChanged below sets this, after layout, so the first composition draws the icons
    // without captions.
    var showIconText by remember { mutableStateOf(false) }
    val iconSize = 18.dp

    SelectableCardView(
        selected = selectedInterface != null
    ) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.medium)
                .clickable { item.availableInterfaces.getPriorityInterfaceOrNull()?.apply(onInterfaceClicked) }
                .padding(8.dp)
                .onSizeChanged {
                    // The measured width is in pixels, not dp, so the switch point depends on
                    // density: at density 2.0, captions appear once the row reaches 150dp.
                    showIconText = it.width >= 300
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Sizes the details column to the intrinsic width of its widest child.
            Column(
                modifier = Modifier.width(IntrinsicSize.Max)
            ) {

                BadgedBox(
                    badge = { locateDeviceItemBadge(item) }
                ) {

                    locateDeviceItemBadgeContent(item, iconSize)
                }


                Column(modifier = Modifier.padding(horizontal = 8.dp)) {

                    // Friendly name
                    if (item.friendlyName != null) {
                        IconAndText(
                            { friendlyNameIcon(item, iconSize) },
                            item.deviceType.friendlyName()
                        )

                    }

                    Spacer(Modifier.size(4.dp))

                    // Battery
                    item.battery?.let {
                        BatteryInfoView(
                            it,
                        )
                    }

                    // Serial number
                    if (item.serialNumber != null) {
                        IconAndText(
                            { serialNumberIcon(iconSize) },
                            item.serialNumber!!
                        )
                    }

                    // Firmware version
                    val firmwareUpdateAvailable = item.firmwareUpdateAvailable
                    // Uses the primary color only when a firmware update is available; otherwise
                    // the inherited text color is kept.
                    val color =
                        if (firmwareUpdateAvailable) MaterialTheme.colorScheme.primary else LocalTextStyle.current.color
                    val shimmerModifier = if (firmwareUpdateAvailable) Modifier.shimmer() else Modifier
                    // Built on every composition whatever firmwareUpdateAvailable is, and handed
                    // to firmwareVersionText together with the shimmer modifier. The alpha runs
                    // from 1 to 0.2 and back across the three stops.
                    val shimmerTheme = defaultShimmerTheme.copy(
                        shaderColors = listOf(
                            Color.Unspecified.copy(
                                alpha = 1f,
                            ),
                            Color.Unspecified.copy(
                                alpha = 0.2f,
                            ),
                            Color.Unspecified.copy(
                                alpha = 1f,
                            )
                        )
                    )

                    // Any text inside this block that reads LocalTextStyle picks up the color
                    // chosen above.
                    ProvideTextStyle(
                        LocalTextStyle.current.copy(color = color)
                    ) {
                        firmwareVersionText(
                            firmwareUpdateAvailable,
                            item,
                            shimmerTheme,
                            shimmerModifier,
                            iconSize
                        )
                    }
                }

            }

            // The weighted spacer takes the leftover width, which pushes the interface icons to
            // the row's trailing edge.
            Spacer(Modifier.weight(1f))

            // Uses the same ranking as the row click. indexOf returns -1 for an interface missing
            // from the priority list, so such an interface sorts ahead of all ranked ones.
            item.availableInterfaces.sortedBy { interfaceSelectionPriorities.indexOf(it) }.forEach {
                CaptionedIconButton(
                    icon = it.getIcon(),
                    caption = it.getDisplayName(),
                    selected = it == selectedInterface,
                    showText = showIconText,
                    onClick = { onInterfaceClicked(it) },
                )
            }

        }
    }

}

/**
 * Interface button. Selection sets the icon tint and badge, showText adds a one-line caption, and
 * a click shows no ripple.
 */
@Composable
private fun CaptionedIconButton(
    icon: ImageVector,
    caption: String,
    selected: Boolean,
    showText: Boolean,
    onClick: () -> Unit,
) {
    // Animates between onSecondaryContainer when selected and outline otherwise. The State object
    // itself is passed down, so each child reads the current in-between color while the animation
    // runs.
    val iconColor = animateColorAsState(
        if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.outline
    )

    // Keyed on both inputs, so a new target object is created only when selection or caption
    // visibility changes. That change is what gives AnimatedContent something to animate to.
    val state = remember(selected, showText) {
        DeviceInterfaceIconState(selected, showText)
    }

    Column(
        modifier = Modifier.clickable(
            onClick = { onClick() },
            indication = null,
            interactionSource = remember {
                // Remembered so the same source survives recomposition; combined with a null
                // indication, clicks draw no visual feedback.
                MutableInteractionSource()
            }
        ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Transitions whenever the new state differs from the previous target. Both branches draw
        // IconWithBadge, so the icon stays present whether or not the caption shows.
        AnimatedContent(
            state
        ) { targetState ->
            if (targetState.showText) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {

                    IconWithBadge(selected, icon, iconColor)

                    // A single line with an ellipsis keeps a long interface name from widening the
                    // button.
                    Text(
                        caption,
                        color = iconColor.value,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                IconWithBadge(selected, icon, iconColor)
            }
        }
    }
}

@Composable
private fun IconWithBadge(selected: Boolean, icon: ImageVector, iconColor: State<Color>) {
    // Animates between the badged and the plain icon when selection flips. The lambda parameter
    // shadows the function argument, so each branch renders the value it is transitioning to.
    AnimatedContent(selected) { selected ->
        if (selected) {
            BadgedBox(
                badge = {
                    badgeSingleton()
                }
            ) {
                iconWithBadgeContent(icon, iconColor)
            }
        } else {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = iconColor.value
            )
        }
    }
}

/**
 * Preview picks the dark or light scheme to match the system theme.
 */
@Preview
@Composable
fun DevicePickerItemPreview() {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
    ) {
        // previewContent() returns a composable lambda, and the second pair of parentheses invokes
        // it inside the theme.
        previewContent()()
    }
}
