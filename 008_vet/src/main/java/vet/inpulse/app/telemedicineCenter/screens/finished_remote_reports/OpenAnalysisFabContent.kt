/*
 * Draws the inside of an extended floating action button for opening an analysis: an icon slot
 * followed by a text label. The icon slot reads the shared isDownloading state and switches
 * between a small progress spinner while it is true and a forward arrow while it is false. The
 * label is shown in both states.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.open_analysis
import org.jetbrains.compose.resources.stringResource

internal class OpenAnalysisFabContent(
    private val isDownloading: State<Boolean>
) {

    @Composable
    @Suppress("FunctionName")
    operator fun invoke(extendedFAB: RowScope) {
        // Reading isDownloading.value here makes this composable recompose whenever the state
        // changes. The boolean is the animation target, so each flip between true and false
        // animates a switch from one branch to the other.
        AnimatedContent(
            targetState = isDownloading.value,
            content = {
                if (it) {
                    // loading indicator
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null
                    )
                }
            }
        )

        // Only the icon slot animates; this label stays put, and its 8dp start padding keeps it
        // apart from whichever icon is showing.
        Text(
            text = stringResource(Res.string.open_analysis),
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(start = 8.dp)
        )
    }

}
