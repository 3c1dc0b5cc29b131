/*
 * Keeps the veterinarian profile screen's fixed pieces of UI as stored composable lambdas: toolbar
 * icons, button labels, a loading spinner and a crop dialog title. Because each value captures no
 * outside state, one instance can be reused wherever a slot accepts it. Labels and icon
 * descriptions are read with stringResource while the lambda runs in composition, so they follow
 * the active locale. Every value is built when the object is first loaded and never changes after
 * that.
 */
package vet.inpulse.app.registration.screens.veterinarians

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.crop_image
import zalnenex.app.generated.resources.delete_icon_description
import zalnenex.app.generated.resources.delete_text
import zalnenex.app.generated.resources.save_icon_description
import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$VeterinarianProfileScreenKt` {
    /**
     * Back arrow with a spoken description. The AutoMirrored variant flips automatically in
     * right-to-left layouts.
     */
    val `lambda$-1481011576`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.back_icon_description)
        )
    }

    /**
     * Delete icon with a described label, so accessibility services announce what it does.
     */
    val `lambda$-1586721773`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(Res.string.delete_icon_description)
        )
    }

    val `lambda$324705802`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = stringResource(Res.string.save_icon_description)
        )
    }

    /**
     * The RowScope receiver matches a row-laid-out content slot, such as the content of a Material
     * 3 button.
     */
    val `lambda$-118991771`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.confirm))
    }

    /**
     * Drawn only for the Loading state of an async image. The state argument is ignored, so the
     * spinner is indeterminate and shows no progress.
     */
    val `lambda$-1199578474`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        {
            CircularProgressIndicator()
        }

    val `lambda$-1610777588`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.delete_text))
    }

    /**
     * Uses titleLarge, so the title follows the theme's typography rather than a fixed size.
     */
    val `lambda$1167673230`: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.crop_image),
            style = MaterialTheme.typography.titleLarge
        )
    }

    /**
     * Unlike the icons above, these pass null as the content description, so accessibility
     * services treat them as decorative and skip them.
     */
    val `lambda$934834926`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            null
        )
    }

    val `lambda$-1394825311`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Restore,
            null
        )
    }

    val `lambda$-892096360`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Done,
            null
        )
    }
}
