/*
 * Shows the in-progress caption as centred text in the shared animated colour, with 4 dp
 * horizontal padding.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.InProgressTitleText(
    inProgressTitle: String,
    titleStyle: TextStyle,
    colorAnimate: State<Color>
) {
    // Reading the State's value here subscribes this Text to the colour animation, so it
    // recomposes as the colour changes.
    Text(
        modifier = Modifier.padding(horizontal = 4.dp),
        color = colorAnimate.value,
        style = titleStyle,
        textAlign = TextAlign.Center,
        text = inProgressTitle,
    )
}
