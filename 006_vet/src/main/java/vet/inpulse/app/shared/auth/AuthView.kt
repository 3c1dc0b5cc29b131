/*
 * Renders an account summary card: a circular avatar, the person's name and email, an access row,
 * and a bottom row of action buttons. The avatar is loaded from a picture URL when one is present.
 * Otherwise NoAvatar draws the initials on a colored disc derived from the name. The composables
 * hold no state of their own, and every user action is passed back through the caller's callbacks.
 * Loading a picture needs an image loader supplied through LocalImageLoader higher in the
 * composition.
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
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Settings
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
import vet.inpulse.app.LocalImageLoader
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The caller provides all displayed values and callbacks. The optional topEndContent is overlaid
 * at the top-end corner of the given modifier's bounds.
 */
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
    onTelemedicineControlRequest: () -> Unit,
    onChangeAccessRequest: () -> Unit,
    onOpenOrgManagerRequest: () -> Unit,
    topEndContent: @Composable () -> Unit = {},
) {
    Box(modifier = modifier) {
        // This is emitted before the full-size Column, so the Column is layered above it in the
        // Box.
        Box(modifier = Modifier.align(Alignment.TopEnd)) { topEndContent() }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null, empty or whitespace-only URL falls back to initials. Both branches occupy
            // the same 72dp square, so the layout below does not shift.
            if (pictureUrl.isNullOrBlank()) NoAvatar(modifier = Modifier.size(72.dp), name = personName)
            else Box(
                modifier = Modifier.size(72.dp)
            ) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalPlatformContext.current).data(pictureUrl).build(),
                    imageLoader = LocalImageLoader.currentOrThrow,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                    contentDescription = null
                )
            }
            Text(
                text = personName,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = email,
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Organisation access and other access get different icons, matching the two
                // actions the settings button below can trigger.
                Icon(
                    imageVector =  if (isOrg) Icons.Default.Business else Icons.Default.SettingsSystemDaydream,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
                Text(
                    text = accessName,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The lambda is keyed on all three inputs, so it is rebuilt whenever any of them
                // changes. A key-less remember would keep calling a stale callback.
                val onClick = remember(isOrg, onOpenOrgManagerRequest, onTelemedicineControlRequest) {
                    {
                        if (isOrg) onOpenOrgManagerRequest() else onTelemedicineControlRequest()
                    }
                }
                IconButton(
                    onClick = onClick
                ) {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The empty Box in the else branch keeps two children in the row. With
                // SpaceBetween, a lone Logout button would otherwise sit at the start instead of
                // the end.
                if(showChangeAccessButton) {
                    TextButton(
                        onClick = onChangeAccessRequest,
                    ) {
                        Text(
                            text = "Change Access"
                        )
                    }
                } else Box {}
                TextButton(
                    onClick = onLogoutRequest,
                ) {
                    Text(
                        text = "Logout"
                    )
                }
            }
        }
    }
}

@Suppress("ModifierRequired")
@Composable
fun NoAvatar(modifier: Modifier = Modifier, name: String) {
    // Splits on single spaces and keeps the first letter of each part, uppercased, up to two
    // letters. "John Doe" gives "JD" and "ana maria silva" gives "AM". Empty parts from repeated
    // spaces are skipped, and an empty name gives "".
    val initials = remember(name) { name.split(" ").mapNotNull { it.firstOrNull()?.uppercaseChar() }.take(2).joinToString("") }
    // Opaque color derived from the name's hash
    val backgroundColor = remember(name) { Color(name.hashCode()).copy(alpha = 1f) }
    // Color(Int) reads the hash as ARGB, which is why alpha is forced to 1. The same name
    // therefore always gets the same opaque disc. Text is black when the background's luminance is
    // above 0.5, and white otherwise.
    val textColor by remember(backgroundColor) { derivedStateOf { if (backgroundColor.luminance() > 0.5f) Color.Black else Color.White } }
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(backgroundColor)
            .padding(8.dp),
    ) {
        // The producer reads textColor each time it is drawn. It is rebuilt only when the
        // background color changes.
        val producer = remember(backgroundColor) {  ColorProducer { textColor } }
        // StepBased auto-sizing scales the initials to fit the padded circle.
        BasicText(
            text = initials,
            autoSize = TextAutoSize.StepBased(),
            color = producer,
        )
    }
}

@Preview
@Composable
fun NoAvatarPreview() {
    // This preview shows "JD" on the color derived from this name.
    NoAvatar(name = "John Doe")
}
