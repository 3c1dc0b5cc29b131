/*
 * Holds three reusable composable lambdas for floating action button content: a label and an icon
 * that switch on a performing flag, and a fixed timer icon. The first two are extensions of
 * AnimatedContentScope taking that Boolean, so they match the content slot of an AnimatedContent
 * keyed on it, and each call picks its resource from the flag.
 */
package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.earthquake
import zalnenex.app.generated.resources.measure
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

object `ComposableSingletons$NibpFabsViewsKt` {
    /**
     * Shows cancel while performing is true and measure otherwise, styled as labelLarge.
     */
    internal val `lambda$-1465449300`: @Composable AnimatedContentScope.(performing: Boolean) -> Unit = { performing ->
        Text(
            text = stringResource(
                if (performing) {
                    Res.string.cancel
                } else {
                    Res.string.measure
                }
            ),
            style = MaterialTheme.typography.labelLarge,
        )
    }
    /**
     * Both branches must give a Painter: the Close ImageVector is wrapped by
     * rememberVectorPainter, while the earthquake drawable comes from painterResource.
     */
    internal val `lambda$2077968843`: @Composable AnimatedContentScope.(performing: Boolean) -> Unit = { performing ->
        Icon(
            painter = if (performing) {
                rememberVectorPainter(Icons.Default.Close)
            } else {
                painterResource(Res.drawable.earthquake)
            },
            contentDescription = null,
        )
    }
    /**
     * Has no parameters or state and always draws the same outlined timer with no content
     * description.
     */
    internal val `lambda$1736373260`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Timer, contentDescription = null)
    }
}
