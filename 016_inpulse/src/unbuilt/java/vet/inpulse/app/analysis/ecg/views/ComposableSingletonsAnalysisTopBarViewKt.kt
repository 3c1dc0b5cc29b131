/*
 * Holds fixed composable lambdas for an analysis top bar as private vals of one internal object,
 * so each is created once and every call to a getter returns that same instance. The internal
 * getLambda functions are the only way out: each returns its matching private val unchanged, and
 * no state is mutated. The lambdas show text from the generate_pdf and exam_info resources, a back
 * arrow, the veterinarian_icon drawable and a conditional badge, while several take a Color and
 * compose nothing. No call order is needed, because the vals are set when the object initializes.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.exam_info
import zalnenex.app.generated.resources.generate_pdf
import zalnenex.app.generated.resources.veterinarian_icon
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Marking as internal stops this from being shared with other modules
 */
internal object `ComposableSingletons$AnalysisTopBarViewKt` {
  /**
   * Ignores its Color argument and emits no UI, like each other (Color) -> Unit val below.
   */
  private val `lambda$1832352089`: @Composable (Color) -> Unit =
      {
      }

  /**
   * Ellipsis cuts the label off with an ellipsis rather than wrapping it when the width runs
   * short, and bodyLarge is read from the current MaterialTheme, so the style follows the theme in
   * use.
   */
  private val `lambda$953522560`: @Composable () -> Unit =
      {
          Text(text = stringResource(Res.string.generate_pdf),
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge)
      }

  private val `lambda$_1425169155`: @Composable (Color) -> Unit =
      {
      }

  /**
   * The AnimatedContentScope receiver makes this animated content whose Boolean is the target
   * state: true composes a Badge and false leaves the slot empty.
   */
  private val `lambda$1801247913`: @Composable AnimatedContentScope.(Boolean) -> Unit =
      { it ->
          if (it) {
            Badge()
          }
      }

  /**
   * With a null contentDescription, accessibility services get no label from this icon itself.
   */
  private val `lambda$_1831940698`: @Composable () -> Unit =
      {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
      }

  private val `lambda$_2103309125`: @Composable (Color) -> Unit =
      {
      }

  private val `lambda$_2063093142`: @Composable (Color) -> Unit =
      {
      }

  private val `lambda$1089259092`: @Composable (Color) -> Unit =
      {
      }

  private val `lambda$383244508`: @Composable (Color) -> Unit =
      {
      }

  /**
   * The fixed 24.dp size stops the painter from drawing at the drawable's intrinsic size.
   */
  private val `lambda$_1805616283`: @Composable () -> Unit =
      {
          Icon(painter = painterResource(Res.drawable.veterinarian_icon),
            contentDescription = null, modifier = Modifier.size(24.dp))
      }

  /**
   * fillMaxWidth lets the title take all the width its parent allows.
   */
  private val `lambda$2021624390`: @Composable () -> Unit =
      { Text(text = stringResource(Res.string.exam_info), modifier = Modifier.fillMaxWidth()) }

  private val `lambda$1585358657`: @Composable (Color) -> Unit =
      {
      }

  /**
   * Takes no arguments and composes nothing.
   */
  private val `lambda$1072593411`: @Composable () -> Unit =
      {
      }

  /**
   * Each getter returns the stored val, so repeated calls give the identical lambda object.
   */
  internal fun `getLambda$1089259092`(): @Composable (Color) -> Unit = `lambda$1089259092`

  internal fun `getLambda$_1425169155`(): @Composable (Color) -> Unit = `lambda$_1425169155`

  internal fun `getLambda$1801247913`(): @Composable AnimatedContentScope.(Boolean) -> Unit =
      `lambda$1801247913`

  internal fun `getLambda$1832352089`(): @Composable (Color) -> Unit = `lambda$1832352089`

  internal fun `getLambda$953522560`(): @Composable () -> Unit = `lambda$953522560`

  internal fun `getLambda$_1805616283`(): @Composable () -> Unit = `lambda$_1805616283`

  internal fun `getLambda$1585358657`(): @Composable (Color) -> Unit = `lambda$1585358657`

  internal fun `getLambda$_1831940698`(): @Composable () -> Unit = `lambda$_1831940698`

  internal fun `getLambda$1072593411`(): @Composable () -> Unit = `lambda$1072593411`

  internal fun `getLambda$2021624390`(): @Composable () -> Unit = `lambda$2021624390`

  internal fun `getLambda$383244508`(): @Composable (Color) -> Unit = `lambda$383244508`

  internal fun `getLambda$_2103309125`(): @Composable (Color) -> Unit = `lambda$_2103309125`

  internal fun `getLambda$_2063093142`(): @Composable (Color) -> Unit = `lambda$_2063093142`
}
