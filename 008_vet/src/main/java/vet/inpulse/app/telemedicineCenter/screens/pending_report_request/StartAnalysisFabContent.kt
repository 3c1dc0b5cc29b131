/*
 * Fills the label row of an extended floating action button that starts an analysis. A leading
 * indicator swaps between a download icon and a small spinner while a download runs, followed by
 * the start-analysis text.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.start_analysis
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun RowScope.StartAnalysisFabContent(
    isDownloading: State<Boolean>
) {
    // Reading isDownloading.value here ties this composable to that state, so AnimatedContent
    // animates between the two indicators whenever the value flips.
    AnimatedContent(
        targetState = isDownloading.value
    ) {
        if (it) {
            // A 20dp size with a thin 2dp stroke keeps the spinner small enough to sit in the
            // icon's place in the row.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.Download,
                contentDescription = null
            )
        }
    }
    // The text stays visible in both states, and its 8dp start padding separates it from the
    // indicator.
    Text(
        text = stringResource(Res.string.start_analysis),
        modifier = Modifier.padding(start = 8.dp),
        style = MaterialTheme.typography.labelMedium
    )
}
