/*
 * Turns one SyncDownloadProgress value into Compose UI for a cloud sync download. An Error state
 * becomes red error text, unless the caller hides it. A Downloading state becomes a progress bar,
 * a spinner and a whole-number percentage. Any other state, including Preparing, draws nothing.
 * The caller supplies a new progress value on each update, and the view keeps no state of its own
 * apart from the remembered flag used to drive the animation.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cause_text
import zalnenex.app.generated.resources.downloading_text
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.no_data_on_server
import kotlin.math.floor
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

@Composable
fun StreamDownloadProgressView(
    downloadProgress: SyncDownloadProgress,
    showErrorView: Boolean = true
) {

    // The flag is re-derived whenever a new downloadProgress is passed in, because remember is
    // keyed on it. It is true for both Downloading and Preparing, even though only Downloading has
    // visible content below.
    val showDownloadProgress by remember(downloadProgress) {
        derivedStateOf {
            downloadProgress is SyncDownloadProgress.Downloading ||
                    downloadProgress is SyncDownloadProgress.Preparing
        }
    }

    // The animation is keyed only on the boolean flag, so a fade runs only when it flips, for
    // example from Error to Downloading. The branch inside reads downloadProgress from the
    // enclosing scope rather than the lambda's target state.
    AnimatedContent(showDownloadProgress) {
        when (downloadProgress) {
            is SyncDownloadProgress.Error -> {
                // With showErrorView set to false, an Error state produces an empty animated slot
                // instead of any text.
                if (!showErrorView) return@AnimatedContent

                // A missing-data cause gets one localized sentence in place of the generic cause
                // and error pair, which would expose the raw enum name.
                if (downloadProgress.cause == SyncDownloadErrorCause.NO_DATA_ON_SERVER) {
                    Text(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        text = stringResource(Res.string.no_data_on_server),
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                } else {

                    // The cause and error are pulled into locals so the text templates below
                    // interpolate their toString forms directly.
                    val cause = downloadProgress.cause
                    val error = downloadProgress.error

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {

                        // The icon has no content description, so screen readers rely on the two
                        // text lines that follow.
                        Icon(
                            Icons.Default.SyncProblem,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error
                        )
                        Column(
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top
                        ) {
                            Text(
                                text = "${stringResource(Res.string.cause_text)}: ${cause}",
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error
                            )
                            Text(
                                text = "${stringResource(Res.string.error)}: $error",
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }

                }
            }

            is SyncDownloadProgress.Downloading -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The progress is passed as a lambda, so the bar reads the value when it
                    // draws. A value of 0.5 fills half of the full-width track.
                    LinearProgressIndicator(
                        { downloadProgress.value },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp),
                        trackColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The spinner is indeterminate and only signals activity, while the bar
                        // and the percentage carry the actual amount.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(18.dp)
                        )
                        Text(
                            text = stringResource(Res.string.downloading_text),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The fraction is scaled and floored, so it never rounds up early. For
                        // example, 0.456 becomes 45.6, which floors to 45 and shows "45%". A value
                        // of 0.999 shows "99%", and "100%" appears only once the value reaches
                        // 1.0.
                        Text(
                            text = "${floor(downloadProgress.value * 100).toInt()}%",
                            style = MaterialTheme.typography.bodyMedium
                        )

                    }

                }
            }

            else -> {

            }
        }
    }

}
