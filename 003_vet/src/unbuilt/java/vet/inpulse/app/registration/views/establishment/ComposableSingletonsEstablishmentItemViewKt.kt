/*
 * Keeps stateless composable lambdas as object fields so each is built once and reused. They cover
 * a spinner for loading images, a small circled badge, a sync-problem icon, a BadgedBox that
 * combines the badge and icon, and a full-width EstablishmentItemView.
 */
@file:kotlin.Suppress("DEPRECATION", "UNUSED_PARAMETER")

package vet.inpulse.app.registration.views.establishment

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import test.T

internal object `ComposableSingletons$EstablishmentItemViewKt` {
  internal val `lambda$1401136249`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
      {
    CircularProgressIndicator()
  }

  /**
   * Padding comes before size in the chain, so the 6dp start and 4dp bottom insets sit outside the
   * 12dp dot. The dot is pinned top-end and ringed with a 1dp onSecondaryContainer circle.
   */
  internal val `lambda$-1981623724`: @Composable BoxScope.() -> Unit = {
    Badge(
      modifier = Modifier.padding(start = 6.dp,
          bottom = 4.dp).size(12.dp)
        .align(Alignment.TopEnd)
        .border(width = 1.dp,
              color = MaterialTheme.colorScheme.onSecondaryContainer, shape = CircleShape),
    )
  }

  internal val `lambda$931535634`: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Default.SyncProblem, null)
  }

  /**
   * Ignores its AnimatedVisibility scope and reuses the badge and icon fields above rather than
   * building new lambdas.
   */
  internal val `lambda$624732108`:
      @Composable AnimatedVisibilityScope.() -> Unit = {
    BadgedBox(
      badge = `lambda$-1981623724`,
      content = `lambda$931535634`,
    )
  }

  /**
   * Draws one item at full width, with its data taken from T.establishment().
   */
  internal val `lambda$2097418260`: @Composable () -> Unit = {
    EstablishmentItemView(
      modifier = Modifier.fillMaxWidth(),
      establishment = T.establishment(),
    )
  }
}
