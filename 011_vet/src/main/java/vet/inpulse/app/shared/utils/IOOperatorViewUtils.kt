/*
 * Maps each connection interface kind to the icon and the short label the UI shows for it. Both
 * properties are `when` expressions with no `else` branch, so a new interface value fails to
 * compile until it gets a branch in each. Several kinds share a result: USB_NATIVE, USB_SERIAL and
 * USB_HID all give the Usb icon and "USB".
 */
package vet.inpulse.app.shared.utils

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.vector.ImageVector
import vet.inpulse.miroza.core.io.IOOperator

/**
 * The three USB kinds share one icon and the two Bluetooth kinds share another, so the icon alone
 * cannot tell them apart.
 */
val IOOperator.Interface.icon: ImageVector
    get() = when (this) {
        IOOperator.Interface.USB_NATIVE -> Icons.Filled.Usb
        IOOperator.Interface.USB_SERIAL -> Icons.Filled.Usb
        IOOperator.Interface.BLUETOOTH_DONGLE -> Icons.Filled.Bluetooth
        IOOperator.Interface.BLUETOOTH_NATIVE -> Icons.Filled.Bluetooth
        IOOperator.Interface.SOCKET_TCP -> Icons.Filled.Wifi
        IOOperator.Interface.USB_HID -> Icons.Filled.Usb
        IOOperator.Interface.VIRTUAL -> Icons.Filled.LocalHospital
    }

/**
 * Labels group the kinds the same way the icons do, so two interfaces of one family show identical
 * text.
 */
val IOOperator.Interface.displayName: String
    get() = when (this) {
        IOOperator.Interface.USB_NATIVE -> "USB"
        IOOperator.Interface.USB_SERIAL -> "USB"
        IOOperator.Interface.BLUETOOTH_DONGLE -> "Bluetooth"
        IOOperator.Interface.BLUETOOTH_NATIVE -> "Bluetooth"
        IOOperator.Interface.SOCKET_TCP -> "Wi-Fi"
        IOOperator.Interface.USB_HID -> "USB"
        IOOperator.Interface.VIRTUAL -> "VIRTUAL"
    }
