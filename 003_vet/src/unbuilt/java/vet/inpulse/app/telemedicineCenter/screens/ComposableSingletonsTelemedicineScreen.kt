/*
 * Composable lambdas for the telemedicine screen, kept as vals in an object so each is built once
 * and reused across recompositions. Three take the target Screen of an animated content transition
 * and draw its content, two of them inside a full-size ScreenScaffold. The last shows the
 * navigator's current screen inside a padded slot.
 */
package vet.inpulse.app.telemedicineCenter.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import vet.inpulse.app.shared.utils.ScreenScaffold

// Shared composable lambdas used by the telemedicine screen.
internal object `ComposableSingletons$TelemedicineScreenKt` {
  // Empty navigation rail content.
  val `lambda$288462579`: @Composable ColumnScope.() -> Unit = {
  }

  /**
   * Draws the target screen bare, with no scaffold around it.
   */
  val `lambda$-874405475`: @Composable AnimatedContentScope.(Screen) -> Unit = { targetState ->
    targetState.Content()
  }

  val `lambda$-571446585`: @Composable AnimatedContentScope.(Screen) -> Unit = { targetState ->
    ScreenScaffold(
      modifier = Modifier.fillMaxSize()
    ) {
      targetState.Content()
    }
  }

  val `lambda$-870125090`: @Composable AnimatedContentScope.(Screen) -> Unit = { targetState ->
    ScreenScaffold(
      modifier = Modifier.fillMaxSize()
    ) {
      targetState.Content()
    }
  }

  /**
   * The padding values are ignored; CurrentScreen draws whatever screen the enclosing Voyager
   * navigator has on top.
   */
  val `lambda$-487760498`: @Composable (PaddingValues) -> Unit = {
    CurrentScreen()
  }
}
