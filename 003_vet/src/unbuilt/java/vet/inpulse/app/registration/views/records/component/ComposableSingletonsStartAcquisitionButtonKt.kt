/*
 * Holds one content lambda for an animated slot that shows a string resource as bodyLarge text.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

object `ComposableSingletons$StartAcquisitionButtonKt` {
  /**
   * The target is the StringResource being shown, and it is resolved to text on each composition.
   * A new target therefore brings a new label into the animated content, and a locale change
   * updates the text.
   */
  internal val `lambda$-1985301831`: @Composable AnimatedContentScope.(target: StringResource) -> Unit = { target -> val simpleText = stringResource(target)
    Text(
      text = simpleText,
      style = MaterialTheme.typography.bodyLarge
    )
  }
}
