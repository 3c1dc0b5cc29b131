/*
 * Draws a back-arrow icon button that pops the top screen off the given navigator. The click
 * lambda is remembered per navigator, so it is rebuilt only when the navigator changes.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cafe.adriel.voyager.navigator.Navigator

internal class TelemedicineCardiologistDetailScreenContent2(
  private val navigator: Navigator,
) {
  @Composable
  fun invoke() {
    IconButton(
      onClick = remember(navigator) { { navigator.pop() } },
    ) {
      // With a null contentDescription, accessibility services get no label for the icon.
      Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
    }

  }
}
