/*
 * Holds one composable lambda, created once with the object, that draws the default close icon
 * without a content description.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUserInputTextView {
  internal val `lambda-1`: @Composable (() -> Unit) = {
    Icon(imageVector = Icons.Default.Close, contentDescription = null)
  }
}
