/*
 * Renders an animated banner, in the theme's error color, that counts down to the next retry and
 * offers a cancel button. RetryCountdownBanner derives both its visibility and the shown number
 * from the RetryState it receives. The cancel tap is forwarded unchanged to onCancel. CancelIcon
 * supplies the close glyph inside the button.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.list_retry_in_seconds

import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.telemedicineCenter.data.RetryState

@Composable
private fun CancelIcon() {
    // The icon is labelled with the cancel string so screen readers can name this otherwise
    // icon-only button.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(Res.string.cancel),
        modifier = Modifier.size(18.dp)
    )
}

/**
 * Shown while a failed list refresh waits for its next attempt: the seconds left and a button that
 * stops the retries. Nothing is shown while the state is Idle.
 */
@Composable
fun RetryCountdownBanner(
    retryState: RetryState,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Visibility depends only on the state's type, so a RetryingIn is shown whatever its
    // secondsLeft, including 0.
    AnimatedVisibility(visible = retryState is RetryState.RetryingIn, modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
        ) {
            // While the banner fades out after Idle the count reads 0.
            val secondsLeft = (retryState as? RetryState.RetryingIn)?.secondsLeft
            // secondsLeft fills the resource's single format argument, so RetryingIn with 5 shows
            // the text with 5 in its placeholder.
            Text(
                text = stringResource(Res.string.list_retry_in_seconds, secondsLeft ?: 0),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
            // Tapping only calls onCancel and leaves retryState unchanged here, so the banner
            // stays until the caller switches the state to Idle.
            IconButton(onClick = onCancel, modifier = Modifier.size(24.dp)) {
                CancelIcon()
            }
        }
    }
}
