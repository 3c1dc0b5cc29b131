/*
 * Holds five fixed composable lambdas for a dialog about averaging a selection: a title text, a
 * back-arrow icon, and three button labels for cancel, do not average and average. Each text is
 * looked up in the shared string resources when it is composed, so it follows the active locale.
 * The three labels share bodyMedium typography. Because they are vals of an object, each lambda is
 * built once and the same instance is handed out on every use.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.average
import zalnenex.app.generated.resources.average_selection
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.do_not_average
import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$ParallelAnalysisOverlappingComplexDialogViewKt` {
    val `lambda$-1030444193`: @Composable () -> Unit =
        {
            Text(
                text = stringResource(Res.string.average_selection),
            )
        }

    /**
     * A null contentDescription makes accessibility services treat the arrow as decorative, so any
     * spoken label must come from the surrounding control.
     */
    val `lambda$-1381624129`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
            )
        }

    /**
     * The RowScope receiver lets these three labels be passed to slots whose content runs inside a
     * Row, such as Material3 button content.
     */
    val `lambda$-1999659973`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(Res.string.cancel),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

    val `lambda$1155881846`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(Res.string.do_not_average),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

    val `lambda$-1335885117`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(Res.string.average),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
}
