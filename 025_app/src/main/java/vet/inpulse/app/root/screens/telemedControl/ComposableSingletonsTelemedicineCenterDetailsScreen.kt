/*
 * Holds fixed composable UI fragments as values in one object, so each is built once and the same
 * instance is passed into slots each time. They cover a back arrow, a confirm label, a loading
 * spinner, a crop title and restore and done icons. The text pieces read localized strings through
 * stringResource when they compose.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.crop_image
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsTelemedicineCenterDetailsScreen {
  val `lambda-1`: @Composable (() -> Unit) = @Composable {
    // The back arrow has a localized description, so screen readers announce it, unlike
    // `lambda-5`, which passes null.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.menu_icon_description))
  }

  val `lambda-2`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(Res.string.confirm))
  }

  /**
   * It receives the Loading state but ignores it, showing an indeterminate spinner while the image
   * loads.
   */
  val `lambda-3`: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit) = @Composable {
    CircularProgressIndicator()
  }

  val `lambda-4`: @Composable (() -> Unit) = @Composable {
    Text(stringResource(Res.string.crop_image), style = MaterialTheme.typography.titleLarge)
  }

  val `lambda-5`: @Composable (() -> Unit) = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
  }

  /**
   * `lambda-6` and `lambda-7` pass null descriptions, so accessibility services treat these icons
   * as decorative.
   */
  val `lambda-6`: @Composable (() -> Unit) = @Composable {
    Icon(Icons.Default.Restore, null)
  }

  val `lambda-7`: @Composable (() -> Unit) = @Composable {
    Icon(Icons.Default.Done, null)
  }
}
