/*
 * Maps model values to what the UI shows: a species to an icon and a string resource, and a device
 * interface to an icon and a label. Every mapping is a when expression with no else branch, so a
 * newly added constant fails to compile until it gets a case here. Only the species icon is
 * composable, because vectorResource loads the drawable inside composition; the other mappings can
 * be called anywhere.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Cat
import compose.icons.fontawesomeicons.solid.Dog
import compose.icons.fontawesomeicons.solid.Horse
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.vectorResource
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.miroza.core.io.IOOperator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chinchilla
import zalnenex.app.generated.resources.ferret
import zalnenex.app.generated.resources.species_cat
import zalnenex.app.generated.resources.species_dog
import zalnenex.app.generated.resources.species_horse
import zalnenex.app.generated.resources.species_mustelina
import zalnenex.app.generated.resources.species_other
import zalnenex.app.generated.resources.species_rodent
import zalnenex.app.generated.resources.unknown_species

/**
 * Icon of a species, the same ones the patient filters show; no species gives the unknown icon.
 */
@Composable
fun KnownSpecies?.getIcon(): ImageVector = when (this) {
    // Dog, cat and horse come from the FontAwesome solid set; the remaining species use the app's
    // own drawables.
    KnownSpecies.DOG -> FontAwesomeIcons.Solid.Dog
    KnownSpecies.CAT -> FontAwesomeIcons.Solid.Cat
    KnownSpecies.HORSE -> FontAwesomeIcons.Solid.Horse
    // Mustelids use the ferret drawable.
    KnownSpecies.MUSTELINA -> vectorResource(Res.drawable.ferret)
    // Rodents use the chinchilla drawable.
    KnownSpecies.RODENT -> vectorResource(Res.drawable.chinchilla)
    // UNKNOWN and a null receiver share the unknown-species drawable.
    KnownSpecies.UNKNOWN, null -> vectorResource(Res.drawable.unknown_species)
}

/**
 * Localized name of a species, for stringResource.
 */
fun KnownSpecies.getSpeciesName(): StringResource = when (this) {
    // The receiver is non-null here, unlike the icon mapping, so callers must handle a missing
    // species themselves.
    KnownSpecies.DOG -> Res.string.species_dog
    KnownSpecies.CAT -> Res.string.species_cat
    KnownSpecies.HORSE -> Res.string.species_horse
    KnownSpecies.MUSTELINA -> Res.string.species_mustelina
    KnownSpecies.RODENT -> Res.string.species_rodent
    // UNKNOWN maps to the "other" species string.
    KnownSpecies.UNKNOWN -> Res.string.species_other
}

/**
 * Icon of the link a device is reached over: Bluetooth, USB, Wi-Fi (TCP socket) or the virtual
 * (simulated) device.
 */
fun IOOperator.Interface.getIcon(): ImageVector = when (this) {
    // Both Bluetooth variants share one icon; getDisplayName tells them apart.
    IOOperator.Interface.BLUETOOTH_DONGLE, IOOperator.Interface.BLUETOOTH_NATIVE -> Icons.Default.Bluetooth
    // All three USB variants share the USB icon.
    IOOperator.Interface.USB_SERIAL, IOOperator.Interface.USB_HID, IOOperator.Interface.USB_NATIVE -> Icons.Default.Usb
    // A TCP socket is shown with the Wi-Fi icon.
    IOOperator.Interface.SOCKET_TCP -> Icons.Default.Wifi
    IOOperator.Interface.VIRTUAL -> Icons.Default.Computer
}

/**
 * Labels are fixed English strings, not localized resources as in getSpeciesName.
 */
fun IOOperator.Interface.getDisplayName(): String = when (this) {
    IOOperator.Interface.VIRTUAL -> "Virtual"
    IOOperator.Interface.USB_SERIAL -> "USB Serial"
    IOOperator.Interface.USB_HID -> "USB HID"
    IOOperator.Interface.USB_NATIVE -> "USB"
    IOOperator.Interface.BLUETOOTH_DONGLE -> "Bluetooth Dongle"
    IOOperator.Interface.BLUETOOTH_NATIVE -> "Bluetooth"
    IOOperator.Interface.SOCKET_TCP -> "Wi-Fi"
}
