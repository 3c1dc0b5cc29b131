/*
 * Draws a one-row outlined status card with an optional spinner, a message and up to three
 * connection icons. One color is derived from the theme's on-surface color, shifted by the
 * caller's dark-mode flag, and tints the border, the spinner and the card content. A preview shows
 * the locating state with only Bluetooth on.
 */
package vet.inpulse.app.devicePicker.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun LocatorStatusCard(
    isDarkMode: Boolean,
    locating: Boolean,
    text: String,
    usbOn: Boolean,
    btOn: Boolean,
    wifiOn: Boolean,
) {
    val theme = MaterialTheme.colorScheme
    // Darkens the on-surface color in dark mode and lightens it otherwise
    val computedColor = theme.onSurface.let {
        // Each RGB channel is shifted and clamped to 0..1 while alpha is kept, e.g. a channel of
        // 0.9 in dark mode becomes 0.5, and 0.9 in light mode becomes 1.1, clamped to 1.0.
        val delta = if (isDarkMode) -0.4f else 0.2f
        it.copy(
            red = (it.red + delta).coerceIn(0f, 1f),
            green = (it.green + delta).coerceIn(0f, 1f),
            blue = (it.blue + delta).coerceIn(0f, 1f)
        )
    }
    // The content color becomes the default for the Text and Icons inside, so they share the
    // border's tint.
    val cardColors = CardDefaults.elevatedCardColors(
        containerColor = theme.surface,
        contentColor = computedColor
    )
    OutlinedCard(
        colors = cardColors,
        border = BorderStroke(1.dp, computedColor)
    ) {
        Row(
            modifier = Modifier.padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner and its spacer appear together only while locating, so the text starts
            // at the card edge otherwise.
            if (locating) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = computedColor
                )
                Spacer(Modifier.width(2.dp))
            }
            Text(
                text = text,

                )
            Spacer(modifier = Modifier.width(2.dp))
            // Each flag adds its icon on its own, in USB, Bluetooth, Wi-Fi order, with no
            // accessibility label.
            if (usbOn) Icon(Icons.Default.Usb, contentDescription = null)
            if (btOn) Icon(Icons.Default.Bluetooth, contentDescription = null)
            if (wifiOn) Icon(Icons.Default.Wifi, contentDescription = null)
        }
    }
}

@Preview
@Composable
fun OutlineTextPreview() {
    MaterialTheme {
        // The preview follows the system theme, so it matches whichever mode the preview host
        // uses.
        val isDarkColors = isSystemInDarkTheme()
        LocatorStatusCard(
            isDarkMode = isDarkColors,
            locating = true,
            text = "Locating Devices...",
            usbOn = false,
            btOn = true,
            wifiOn = false
        )
    }
}
