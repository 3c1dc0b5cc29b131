/*
 * Draws one selectable device card for a device picker, with name, model, battery, serial number
 * and firmware details on the left and one tappable icon per connection interface on the right. A
 * chosen interface leaves only through onInterfaceClicked: tapping the card body picks the most
 * preferred available interface from the shared priority list, while tapping an icon picks that
 * exact interface. The card never stores a selection itself; it reads it back from
 * selectedInterface, so the caller must keep it and pass it in again. The measured row width
 * decides whether interface icons show captions, and the extension properties supply each
 * interface's icon and label.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Token
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Wifi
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
import zalnenex.app.generated.resources.bpscan
import zalnenex.app.generated.resources.ecg_monitor
import zalnenex.app.generated.resources.firmware_update_available
import zalnenex.app.generated.resources.incardio
import zalnenex.app.generated.resources.incardio_agile
import zalnenex.app.generated.resources.unknown_device
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.devicePicker.data.DevicePickerItem
import vet.inpulse.app.shared.views.BatteryInfoView
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.friendlyName
import vet.inpulse.miroza.core.io.IOOperator

/** Ordered from most preferred to least preferred. */
private val interfaceSelectionPriorities = listOf(
	IOOperator.Interface.SOCKET_TCP,
	IOOperator.Interface.USB_HID,
	IOOperator.Interface.USB_SERIAL,
	IOOperator.Interface.BLUETOOTH_NATIVE,
	IOOperator.Interface.BLUETOOTH_DONGLE,
	IOOperator.Interface.VIRTUAL,
)

/**
 * The card counts as selected whenever selectedInterface is non-null, and each interface button is
 * highlighted only when it equals that value.
 */
@Composable
fun DevicePickerItemView(
	item: DevicePickerItem,
	selectedInterface: IOOperator.Interface? = null,
	onInterfaceClicked: (IOOperator.Interface) -> Unit = {},
) {
	// Starts false so the first frame shows bare icons until onSizeChanged reports the real width.
	var showText by remember {
		mutableStateOf(false)
	}

	// The row modifier clips before clickable so the ripple keeps the medium shape, and pads after
	// it so the padding is part of the touch area; onSizeChanged measures the padded content in
	// pixels and shows captions from 300 pixels of width upward.
	SelectableCardView(
		isSelected = selectedInterface != null,
		content = {
			val columnModifier = Modifier
				.fillMaxWidth()
				.clip(MaterialTheme.shapes.medium)
				.clickable {
					// For example, {BLUETOOTH_NATIVE, USB_SERIAL} gives USB_SERIAL, which comes
					// earlier in the priority list; a set holding only interfaces absent from that
					// list gives null, so the tap does nothing.
					item.availableInterfaces.getPriorityInterfaceOrNull()?.let(onInterfaceClicked)
				}
				.padding(8.dp)
				.onSizeChanged { size -> showText = size.width >= 300 }
			Row(
				modifier = columnModifier,
				horizontalArrangement = Arrangement.spacedBy(8.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				// IntrinsicSize.Max sizes this column to its widest child, so the name line and
				// the detail lines share one width.
				Column(
					modifier = Modifier.width(IntrinsicSize.Max),
					verticalArrangement = Arrangement.Top,
					horizontalAlignment = Alignment.Start,
				) {
					// The badge dot appears only when a firmware update is available, which draws
					// the eye to the row that the firmware line below expands on.
					BadgedBox(badge = {
						if (item.firmwareUpdateAvailable) {
							Badge()
						}
					}) {
						// A custom name takes the title; without one the model name is used, and
						// the icon-and-model line below is then skipped to avoid showing the same
						// name twice.
						Text(
							text = item.friendlyName ?: item.deviceType.friendlyName(),
							fontWeight = FontWeight.Bold,
							style = MaterialTheme.typography.bodyMedium,
						)
					}

					Column(
						modifier = Modifier.padding(horizontal = 8.dp),
						horizontalAlignment = Alignment.Start,
					) {
						// A single size is shared by the model, barcode and firmware icons so the
						// detail lines align.
						val iconSize = 18.dp
						if (item.friendlyName != null) {
							// This exhaustive when picks a drawable per model family, and models
							// without their own artwork fall back to the generic unknown-device
							// image.
							val deviceIcon = when (item.deviceType) {
								DeviceType.INCARDIO,
								DeviceType.INCARDIO_V3,
								DeviceType.INCARDIO_CS,
								-> Res.drawable.incardio

								DeviceType.AGILE,
								DeviceType.AGILE_V2,
								-> Res.drawable.incardio_agile

								DeviceType.INMONITOR_20,
								DeviceType.INMONITOR_BASIC,
								-> Res.drawable.ecg_monitor

								DeviceType.BPSCAN,
								DeviceType.BPSCAN_S_V1,
								DeviceType.BPSCAN_V2,
								-> Res.drawable.bpscan

								DeviceType.HOLTER_V1 -> TODO()

								DeviceType.BLUETOOTH_DONGLE,
								DeviceType.AFTSCAN,
								DeviceType.UNKNOWN,
								-> Res.drawable.unknown_device
							}
							// Shown only when a custom name is set, so the model name still
							// appears under it.
							IconAndText(
								icon = {
									Icon(
										painter = deviceIcon.let { painterResource(it) },
										contentDescription = null,
										modifier = Modifier.size(iconSize),
									)
								},
								text = item.deviceType.friendlyName(),
							)
						}

						Spacer(modifier = Modifier.size(4.dp))

						// With an update pending, the firmware line switches to the primary color
						// and gains a shimmer effect; otherwise it keeps the surrounding text
						// color and no extra modifier.
						val fwVersionColor =
							if (item.firmwareUpdateAvailable)
								MaterialTheme.colorScheme.primary
							else
								LocalTextStyle.current.color
						val fwVersionModifier =
							if (item.firmwareUpdateAvailable)
								Modifier.shimmer()
							else
								Modifier

						// The alpha pattern 1, 0.2, 1 makes the shimmer a band that dims the text
						// as it passes over, instead of the default theme's colors.
						val shimmerTheme = defaultShimmerTheme.copy(
							shaderColors = listOf(
								Color.Unspecified.copy(alpha = 1f),
								Color.Unspecified.copy(alpha = 0.2f),
								Color.Unspecified.copy(alpha = 1f),
							)
						)

						// Battery and serial lines are left out entirely when their values are
						// null.
						item.battery?.let { battery ->
							BatteryInfoView(batteryInfo = battery)
						}

						item.serialNumber?.let { serialNumber ->
							IconAndText(
								icon = {
									Icon(
										imageVector = FontAwesomeIcons.Solid.Barcode,
										contentDescription = null,
										modifier = Modifier.size(iconSize),
									)
								},
								text = serialNumber,
							)
						}

						// The color is passed through the text style rather than to Text directly,
						// because IconAndText sets no color of its own and so takes it from
						// LocalTextStyle.
						ProvideTextStyle(LocalTextStyle.current.copy(color = fwVersionColor)) {
							Row(
								horizontalArrangement = Arrangement.Start,
								verticalAlignment = Alignment.Top,
							) {
								// For example, firmwareVersion 150 with lastFirmwareAvailable 160
								// gives "150 ￫ 160" followed by the localized update message;
								// without an update only "150" is shown.
								val text =
									if (item.firmwareUpdateAvailable)
										"${item.firmwareVersion} ￫ ${item.lastFirmwareAvailable} " +
												" ${stringResource(Res.string.firmware_update_available)}"
									else
										"${item.firmwareVersion}"

								// The custom shimmer theme is provided only around this line, so
								// other shimmer users keep the default theme.
								CompositionLocalProvider(LocalShimmerTheme provides shimmerTheme) {
									IconAndText(
										icon = {
											Icon(
												imageVector = Icons.Filled.Token,
												contentDescription = null,
												modifier = Modifier.size(iconSize),
											)
										},
										text = text,
										modifier = fwVersionModifier
									)
								}
							}
						}
					}
				}
				// The weighted spacer pushes the interface buttons to the card's right edge.
				Spacer(modifier = Modifier.weight(1f))

				// Buttons follow the same priority order used for a card-body tap, so the first
				// icon shown is normally the one a body tap would choose.
				val sortedInterfaces = item.availableInterfaces
					.sortedBy { interfaceSelectionPriorities.indexOf(it) }

				sortedInterfaces.forEach { opInterface ->
					CaptionedIconButton(
						icon = opInterface.icon,
						caption = opInterface.displayName,
						selected = opInterface == selectedInterface,
						showText = showText,
						onClick = { onInterfaceClicked(opInterface) },
					)
				}
			}
		}
	)
}

/**
 * Walks the priority list rather than the set, so the result is the highest-priority interface
 * that the set contains.
 */
private fun Set<IOOperator.Interface>.getPriorityInterfaceOrNull() =
	interfaceSelectionPriorities.firstOrNull(::contains)

/**
 * The three USB variants share one icon, as do both Bluetooth variants, so the user sees the
 * transport rather than the driver.
 */
val IOOperator.Interface.icon
	get() = when (this) {
		IOOperator.Interface.USB_NATIVE,
		IOOperator.Interface.USB_SERIAL,
		IOOperator.Interface.USB_HID,
		-> Icons.Filled.Usb

		IOOperator.Interface.BLUETOOTH_DONGLE,
		IOOperator.Interface.BLUETOOTH_NATIVE,
		-> Icons.Filled.Bluetooth

		IOOperator.Interface.SOCKET_TCP -> Icons.Filled.Wifi
		IOOperator.Interface.VIRTUAL -> Icons.Filled.LocalHospital
	}

/**
 * Gives the caption under each interface icon, grouped the same way as the icons.
 */
val IOOperator.Interface.displayName
	get() = when (this) {
		IOOperator.Interface.USB_NATIVE,
		IOOperator.Interface.USB_SERIAL,
		IOOperator.Interface.USB_HID,
		-> "USB"

		IOOperator.Interface.BLUETOOTH_DONGLE,
		IOOperator.Interface.BLUETOOTH_NATIVE,
		-> "Bluetooth"

		IOOperator.Interface.SOCKET_TCP -> "Wi-Fi"
		IOOperator.Interface.VIRTUAL -> "VIRTUAL"
	}

/**
 * Shows a fixed-size icon and one line of body text side by side, centered vertically; text color
 * comes from the surrounding text style.
 */
@Composable
private fun IconAndText(
	icon: @Composable () -> Unit,
	text: String,
	modifier: Modifier = Modifier,
) {
	Row(
		modifier = modifier,
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.spacedBy(8.dp),
	) {
		icon()
		Text(
			text = text,
			style = MaterialTheme.typography.bodyMedium,
		)
	}
}

/**
 * Shows an interface icon that animates its tint and check badge on selection, and switches
 * between icon-only and captioned layouts when showText changes.
 */
@Composable
private fun CaptionedIconButton(
	icon: ImageVector,
	caption: String,
	selected: Boolean,
	showText: Boolean,
	onClick: () -> Unit,
) {
	// The tint fades between the two theme colors instead of switching at once, and the caption
	// reuses it so icon and text change together.
	val tint by animateColorAsState(
		targetValue = if (selected)
			MaterialTheme.colorScheme.onSecondaryContainer
		else
			MaterialTheme.colorScheme.outline
	)

	// The state object is recreated only when selected or showText changes, giving the
	// AnimatedContent below a new target exactly when the layout should animate.
	val buttonState = remember(selected, showText) { DeviceInterfaceIconState(selected, showText) }
	// Kept across recompositions and paired with a null indication, so the button accepts taps
	// without drawing a ripple.
	val iconButtonInteractionSource = remember { MutableInteractionSource() }

	// Defined locally so both layouts below share the same icon, badge and tint without passing
	// them around again.
	@Composable
	fun IconWithBadge() {
		AnimatedContent(
			targetState = selected,
		) { isSelected ->
			if (isSelected) {
				BadgedBox(
					badge = {
						Badge(
							content = {
								Icon(
									Icons.Filled.Check,
									contentDescription = "Selected",
									modifier = Modifier.size(8.dp),
									tint = MaterialTheme.colorScheme.onSecondary
								)
							}
						)
					}
				) {
					Icon(
						imageVector = icon,
						contentDescription = null,
						tint = tint,
					)
				}
			} else {
				Icon(
					imageVector = icon,
					contentDescription = null,
					tint = tint,
				)
			}
		}
	}

	// The whole column is the touch target, so the caption is clickable as well as the icon.
	Column(
		modifier = Modifier.clickable(
			interactionSource = iconButtonInteractionSource,
			indication = null,
			onClick = onClick,
		),
		horizontalAlignment = Alignment.CenterHorizontally,
	) {
		// Animates between the captioned and icon-only layouts whenever the remembered button
		// state changes.
		AnimatedContent(
			targetState = buttonState,
		) { state ->
			if (state.showText) {
				Column(
					verticalArrangement = Arrangement.spacedBy(4.dp),
					horizontalAlignment = Alignment.CenterHorizontally,
				) {
					IconWithBadge()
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

/**
 * Preview card with no custom name and USB serial as the only interface, using a dark or light
 * scheme to match the system setting.
 */
@Preview
@Composable
private fun DevicePickerItemViewPreview() {
	MaterialTheme(
		colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
	) {
		DevicePickerItemView(
			item = DevicePickerItem(
				friendlyName = null,
				deviceType = DeviceType.INMONITOR_20,
				firmwareVersion = 150,
				serialNumber = "SN1234567890",
				mac = "00:00:00:00:00:00",
				battery = null,
				isCharging = true,
				availableInterfaces = setOf(IOOperator.Interface.USB_SERIAL),
				lastFirmwareAvailable = null,
			)
		)
	}
}
