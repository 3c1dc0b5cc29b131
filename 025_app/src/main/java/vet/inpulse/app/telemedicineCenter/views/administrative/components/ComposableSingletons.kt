/*
 * Holds ready-made composable lambdas as vals on one object, so callers reuse the same instance
 * instead of creating a new lambda each time. Each one fits a specific Compose slot through its
 * receiver scope and reads only the theme and string resources.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.see_details
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletons {
    // Intentionally renders nothing
    val emptyColumnContent: @Composable ColumnScope.() -> Unit = {
    }

    /**
     * Fills the loading slot of a Coil subcomposed image. The Loading state it receives is
     * ignored, and an indeterminate spinner is shown instead.
     */
    val loadingIndicator: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        CircularProgressIndicator()
    }

    /**
     * Lays out an eye icon, an 8 dp gap, then the localized label. The icon needs no content
     * description because the text names the action, and the label is ellipsized if the row is too
     * narrow.
     */
    val seeDetailsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Visibility,
            contentDescription = null
        )
        Spacer(
            modifier = Modifier.width(8.dp)
        )
        Text(
            text = stringResource(Res.string.see_details),
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis
        )
    }

    /**
     * Uses the same eye icon as the button, tinted with the theme's primary colour. It has no
     * receiver scope, so it fits any plain composable slot.
     */
    val visibilityIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Visibility,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

}
