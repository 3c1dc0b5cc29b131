/*
 * Holds the fixed composable lambdas for a pending report request detail view as values of one
 * object, so each lambda is built once and every caller gets the same instance. They cover a back
 * arrow, a content body that switches on a loading flag, label text for three buttons, and a small
 * close icon. None of them keeps state: the loading body draws only from the Boolean it is given,
 * and every text is looked up from string resources each time it composes.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.earthquake
import zalnenex.app.generated.resources.open_local_cached_analysis
import zalnenex.app.generated.resources.start_fresh_analysis
import zalnenex.app.generated.resources.try_again
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The slots that take RowScope lambdas can be filled only by the three label values, while the
 * icon values fit any plain composable slot.
 */
internal object ComposableSingletonsTelemedicinePendingReportRequestDetailScreen {

    /* Back arrow icon. */
    internal val backIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.back_icon_description)
        )
    }

    /**
     * AnimatedContent body: a progress indicator while loading,
     * otherwise the earthquake icon.
     */
    internal val animatedContentContent: @Composable AnimatedContentScope.(Boolean) -> Unit =
        { loading ->
            if (loading) {
                // The spinner takes the same 24 dp square as the icon in the other branch, so
                // switching loading on or off keeps the surrounding layout the same size.
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(24.dp)
                )
            } else {
                // Padding is added after the 24 dp size, so it falls inside that square: the image
                // is drawn 20 dp wide with a 4 dp gap on its end side. It has no content
                // description, so accessibility services treat it as decoration.
                Icon(
                    painter = painterResource(Res.drawable.earthquake),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .padding(end = 4.dp)
                )
            }
        }

    /** "Try again" Button content. */
    internal val tryAgainButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.try_again))
    }

    /** "Open local cached analysis" TextButton content. */
    internal val openLocalCachedAnalysisContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.open_local_cached_analysis))
    }

    /** "Start fresh analysis" TextButton content. */
    internal val startFreshAnalysisContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.start_fresh_analysis))
    }

    /** Close (X) icon. */
    internal val cancelIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(Res.string.cancel),
            modifier = Modifier.size(18.dp),
        )
    }
}
