/*
 * Draws a centered user header: a circular avatar with letters taken from the first text, the
 * first text in bold, and the second text in a muted body style. UserInfoHeader passes its first
 * text to AvatarWithInitials, which derives the letters and sizes them to fit the avatar.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun UserInfoHeader(
    text1: String,
    text2: String
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The avatar gets the same string shown as the bold title below it.
        AvatarWithInitials(
            fullName = text1,
            size = 80.dp,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Text(
            text1,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text =text2,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

}

@Composable
fun AvatarWithInitials(
    modifier: Modifier = Modifier,
    fullName: String,
    size: Dp = 36.dp
) {
    // These are the first two characters of the whole string, not one letter per word; "maria
    // silva" gives "MA", and an empty name gives empty text.
    val initials = fullName.take(2).uppercase()
    val density = LocalDensity.current
    // Font size scales with the avatar: 40% of its diameter
    val fontSize = with(density) { (size.toPx() * 0.4f).toSp() }

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initials,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
