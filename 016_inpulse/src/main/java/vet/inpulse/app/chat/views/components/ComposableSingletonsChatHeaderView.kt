/*
 * Holds two composable lambdas for the chat header, created once with the object: a back-arrow
 * icon without a content description, and a small spinner for an async image that is still
 * loading.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

internal object ComposableSingletonsChatHeaderView {
  internal val `lambda-1`: @Composable (() -> Unit) = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }

  /**
   * The loading state it receives is ignored, and the spinner stays at a fixed 18 dp whatever the
   * image size.
   */
  internal val `lambda-2`:
      @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit) = {
    CircularProgressIndicator(modifier = Modifier.size(18.dp))
  }
}
