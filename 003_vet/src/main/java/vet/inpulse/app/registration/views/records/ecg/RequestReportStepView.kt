/*
 * Draws one step of a report request as a 32 dp status indicator, a title beside it, and
 * caller-supplied content beneath both. The indicator is picked from circleState. The check and
 * error Lottie animations are loaded from embedded JSON and driven by their own animation states.
 * Each of those states plays only while circleState matches it. The Success and Error branches
 * then paint the matching composition at that state's current progress.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import vet.inpulse.app.shared.views.lotties.CheckLottieData
import vet.inpulse.app.shared.views.lotties.ErrorLottieData

@Composable
fun RequestReportStepView(
  modifier: Modifier = Modifier,
  circleState: CircleState,
  title: String,
  content: @Composable () -> Unit,
) {
  // Both compositions are set up on every call, even when neither is shown, so switching to
  // Success or Error uses an already remembered composition.
  val checkLottie = rememberLottieComposition {
    LottieCompositionSpec.JsonString(CheckLottieData.json)
  }
  val errorLottie = rememberLottieComposition {
    LottieCompositionSpec.JsonString(ErrorLottieData.json)
  }
  // iterations = 1 makes the check play once each time circleState becomes Success, rather than
  // looping.
  val successLottieState = animateLottieCompositionAsState(
    composition = checkLottie.value,
    isPlaying = circleState == CircleState.Success,
    iterations = 1,
  )
  // Mirrors the success state but plays only while circleState is Error.
  val errorLottieState = animateLottieCompositionAsState(
    composition = errorLottie.value,
    isPlaying = circleState == CircleState.Error,
    iterations = 1,
  )

  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // Every indicator branch is 32 dp, so the title keeps its position when the indicator changes.
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The lambda is given the state being drawn, not circleState, so outgoing and incoming
      // indicators can both render during the transition.
      AnimatedContent(
        targetState = circleState
      ) { state ->
        when (state) {
          // Idle is a faint circle drawn with onSurface at 10% alpha.
          CircleState.Idle -> {
            Box(
              modifier = Modifier
                .size(32.dp)
                .background(
                  color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f),
                  shape = CircleShape
                )
            )
          }

          CircleState.Running -> {
            CircularProgressIndicator(
              modifier = Modifier
                .size(32.dp)
            )
          }

          // Waiting uses the same circle shape as Idle but filled with the primary colour.
          CircleState.Waiting -> {
            Box(
              modifier = Modifier
                .size(32.dp)
                .background(
                  color = MaterialTheme.colorScheme.primary,
                  shape = CircleShape
                )
            )
          }

          // Progress is passed as a lambda, so the painter reads the animation's latest progress
          // rather than a value captured at composition.
          CircleState.Success -> {
            Image(
              painter = rememberLottiePainter(
                composition = checkLottie.value,
                progress = { successLottieState.progress },
              ),
              contentDescription = null,
              modifier = Modifier.size(32.dp)
            )
          }

          CircleState.Error -> {
            Image(
              painter = rememberLottiePainter(
                composition = errorLottie.value,
                progress = { errorLottieState.progress },
              ),
              contentDescription = null,
              modifier = Modifier.size(32.dp)
            )
          }
        }
      }

      Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyLarge
      )
    }

    // Content sits below the row and does not depend on circleState.
    content()
  }
}
