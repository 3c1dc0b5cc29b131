/*
 * Holds three stateless composable lambdas that are built once and reused: a back-arrow icon, a
 * crop icon, and a spinner shown while an async image loads.
 */
@file:kotlin.Suppress("DEPRECATION", "UNUSED_PARAMETER")

package vet.inpulse.app.registration.views.establishment

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

internal object `ComposableSingletons$ConfirmImagePreviewViewKt` {
  /**
   * The null content description marks the icon as decorative, so accessibility services give it
   * no label.
   */
  internal val `lambda$-2029779350`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
  }

  internal val `lambda$27940185`: @Composable () -> Unit = {
    Icon(Icons.Default.Crop, null)
  }

  /**
   * Ignores both the image scope and the Loading state it receives, and only shows an
   * indeterminate progress indicator.
   */
  internal val `lambda$2138621104`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
      {
    CircularProgressIndicator()
  }
}
