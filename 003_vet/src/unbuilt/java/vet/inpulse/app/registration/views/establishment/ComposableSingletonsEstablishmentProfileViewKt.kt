/*
 * Holds four ready-made composable lambdas as properties of one object, so each is built once when
 * the object initializes and the same instance is passed wherever the establishment profile screen
 * needs that slot content. They supply a logo-button label, two error-tinted icons and a spinner
 * for an image still loading. None keeps state: theme colors and strings are read only when a
 * lambda runs inside composition.
 */
package vet.inpulse.app.registration.views.establishment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.select_logo_button_text

import org.jetbrains.compose.resources.stringResource

/**
 * The receiver types limit where each lambda fits: the label needs a RowScope, such as button
 * content, and the spinner takes the image loader's Loading state but ignores it, always drawing
 * at 96 dp.
 */
@Suppress("UNUSED","ktlint:standard:function-naming")
object `ComposableSingletons$EstablishmentProfileViewKt` {
    // Label of the button that picks a logo
    internal val `lambda$-314835728`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(Res.string.select_logo_button_text),
            )
        }

    // Delete icon tinted with the error color
    internal val `lambda$-1325417110`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
            )
        }

    // Progress indicator shown while the logo image is loading
    internal val `lambda$-374622585`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        {
            CircularProgressIndicator(modifier = Modifier.size(96.dp))
        }

    // Sync problem icon tinted with the error color
    internal val `lambda$2004778093`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.SyncProblem,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
            )
        }
}
