/*
 * Holds composable slot lambdas for the patient table's image loading state, details button and
 * icons. Each is a val in a singleton object, so it is created once and every caller gets the same
 * lambda instance.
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

// Composable lambdas shared by the telemedicine patient table.
internal object ComposableSingletonsTelemedicinePatientTableViewKt {
    // Shown while the patient image is loading.
    val loadingContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        CircularProgressIndicator()
    }

    // Content of the "see details" text button.
    val seeDetailsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Visibility, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(Res.string.see_details),
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Eye icon with a null content description, so accessibility services treat it as decorative.
     * It is tinted with the theme's primary color, while the button icon above keeps the default
     * content color.
     */
    val visibilityIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Visibility,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * No-op column body for slots that require content but should render nothing.
     */
    val emptyColumnContent: @Composable ColumnScope.() -> Unit = {}
}
