/*
 * Renders a signed-in account card: a round avatar, the person's name and email, the current
 * access mode, and buttons for the org manager, switching access and logging out. AuthView holds
 * no state of its own, and every button only invokes a lambda passed in by the caller. When no
 * picture URL is usable, NoAvatar stands in and builds an initials badge whose colour comes from
 * the name. The remote avatar is loaded through the image loader held in localImageLoader, which
 * must be provided before AuthView composes with a non-blank URL. NoAvatarPreview shows the badge
 * in preview tooling.
 */
package vet.inpulse.app.shared.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleUp
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.SettingsSystemDaydream
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.localImageLoader

@Composable
fun AuthView(
    modifier: Modifier = Modifier,
    personName: String,
    email: String,
    accessName: String,
    isOrg: Boolean,
    pictureUrl: String?,
    showChangeAccessButton: Boolean,
    onLogoutRequest: () -> Unit,
    onChangeAccessRequest: () -> Unit,
    onOpenOrgManagerRequest: () -> Unit,
) {
    Box(
        modifier = modifier
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null, empty or whitespace-only URL falls back to the initials badge instead of
            // attempting a load.
            if (pictureUrl.isNullOrBlank()) {
                NoAvatar(
                    modifier = Modifier.size(72.dp),
                    name = personName
                )
            } else {
                Box(
                    modifier = Modifier.size(72.dp)
                ) {
                    // ContentScale.Crop fills the whole 72dp square, and the circle clip then
                    // trims the corners, so non-square pictures still give a full round avatar.
                    AsyncImage(
                        ImageRequest.Builder(LocalPlatformContext.current).data(pictureUrl).build(),
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        imageLoader = localImageLoader.currentOrThrow,
                    )
                }
            }
            Text(personName, style = MaterialTheme.typography.bodyMedium)
            Text(email, style = MaterialTheme.typography.bodySmall)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the leading icon depends on isOrg; the access name text is shown the same
                // way in both cases.
                Icon(
                    if (isOrg) Icons.Default.Business else Icons.Default.SettingsSystemDaydream,
                    contentDescription = null
                )
                Text(
                    accessName,
                    style = MaterialTheme.typography.bodySmall,
                )
                // This button appears whether or not isOrg is true.
                IconButton(onClick = onOpenOrgManagerRequest) {
                    Icon(
                        Icons.Default.ArrowCircleUp,
                        contentDescription = null,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // With SpaceBetween, a lone child would sit at the start, so the empty Box in the
                // else branch keeps Logout at the end of the row.
                if (showChangeAccessButton) {
                    TextButton(onClick = onChangeAccessRequest) {
                        Text("Try other modes")
                    }
                } else {
                    // just to pad content
                    Box {}
                }
                TextButton(onClick = onLogoutRequest) {
                    Text("Logout")
                }
            }
        }
    }
}

@Composable
fun NoAvatar(modifier: Modifier = Modifier, name: String) {
    // Splits on single spaces and keeps the uppercased first letter of at most two words, so "John
    // Doe" gives "JD". Empty pieces from repeated spaces have no first char and are dropped by
    // mapNotNull, and an empty name gives "".
    val initials = remember(name) { name.split(" ").mapNotNull { w -> w.firstOrNull()?.uppercaseChar() }.take(2).joinToString("") }
    // The name's hash is read as an ARGB int, with alpha forced to 1 so the badge is always
    // opaque. Equal names always get the same colour.
    val backgroundColor = remember(name) { Color(name.hashCode()).copy(alpha = 1f) }

    // Chooses black text when the background luminance is above 0.5 and white otherwise, to keep
    // the initials readable.
    val textColor by remember {
        derivedStateOf {
            if (backgroundColor.luminance() > 0.5f) Color.Black else Color.White
        }
    }

    Box(
        modifier
            .clip(CircleShape)
            .background(backgroundColor)
            .padding(8.dp)) {
        // ColorProducer reads textColor when drawing, and step-based auto-size shrinks the
        // initials to fit inside the padded circle.
        BasicText(
            text = initials,
            color = ColorProducer { textColor },
            autoSize = TextAutoSize.StepBased()
        )
    }
}

/**
 * Preview-only entry point showing the badge for a sample name.
 */
@Preview
@Composable
fun NoAvatarPreview() {
    NoAvatar(name = "John Doe")
}
