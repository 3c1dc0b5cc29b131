/*
 * Holds two fixed composable lambdas for the log configuration dialog, a back-arrow icon and a
 * title text, created once inside an object and reused.
 */
package vet.inpulse.app.logs.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object ComposableSingletonsLogConfigViewDialog {
  /**
   * The icon has no content description, so accessibility services get no label for it.
   */
  internal val `lambda$_379965644`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }

  /**
   * Center alignment only shows because the modifier stretches the text across the available
   * width.
   */
  internal val `lambda$_1231616364`: @Composable () -> Unit = {
    Text(
      text = "Logs configuration",
      modifier = Modifier.fillMaxWidth(),
      textAlign = TextAlign.Center
    )
  }
}
