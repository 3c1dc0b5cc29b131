/*
 * Draws a status card that shows a line of text, an optional spinner in front of it while
 * locating, and an icon for each enabled USB, Bluetooth or Wi-Fi interface. One content color is
 * derived from the theme's onSurface color and used for the border, spinner, text and icons. A
 * preview renders the card in light mode with every element turned on.
 */
package vet.inpulse.app.devicePicker.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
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
    wifiOn: Boolean
) {
    val baseColor = MaterialTheme.colorScheme.onSurface
    // Darken the content color in dark mode, lighten it otherwise
    val modifier = if (isDarkMode) {
        -0.4f
    } else {
        0.2f
    }
    // Each RGB channel is shifted by the same offset and clamped, so dark mode turns 0.9 into 0.5,
    // light mode turns 0.1 into 0.3, and 0.95 + 0.2 is capped at 1; alpha is left as it was.
    val contentColor = baseColor.copy(
        red = (baseColor.red + modifier).coerceIn(0f, 1f),
        green = (baseColor.green + modifier).coerceIn(0f, 1f),
        blue = (baseColor.blue + modifier).coerceIn(0f, 1f)
    )
    // The container keeps the plain surface color, while contentColor reaches Text and the
    // untinted Icons as their default color.
    OutlinedCard(
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = contentColor
        ),
        border = BorderStroke(1.dp, contentColor)
    ) {
        Row(
            modifier = Modifier.padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (locating) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = contentColor,
                )
                // This gap is added only with the spinner, so without it the text starts right at
                // the row padding.
                Spacer(Modifier.width(2.dp))
            }
            Text(
                text = text,
            )
            Spacer(Modifier.width(2.dp))
            // The icons follow a fixed order and each flag is checked on its own; a null
            // contentDescription leaves them out of accessibility announcements.
            if (usbOn) {
                Icon(
                    imageVector = Icons.Default.Usb,
                    contentDescription = null
                )
            }
            if (btOn) {
                Icon(
                    imageVector = Icons.Default.Bluetooth,
                    contentDescription = null
                )
            }
            if (wifiOn) {
                Icon(
                    imageVector = Icons.Default.Wifi,
                    contentDescription = null
                )
            }
        }
    }
}

@Preview
@Composable
fun OutlineTextPreview() {
    MaterialTheme {
        LocatorStatusCard(
            isDarkMode = false,
            locating = true,
            text = "Locating...",
            usbOn = true,
            btOn = true,
            wifiOn = true
        )
    }
}
