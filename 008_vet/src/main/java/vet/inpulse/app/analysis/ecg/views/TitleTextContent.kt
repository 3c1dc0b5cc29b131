/*
 * Shows the button's normal title in the shared animated colour with 4 dp horizontal padding;
 * unlike the in-progress caption it sets no text alignment, keeping the style's default.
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
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.TitleTextContent(
    colorAnimate: State<Color>,
    titleStyle: TextStyle,
    title: String
) {
    Text(
        modifier = Modifier.padding(horizontal = 4.dp),
        color = colorAnimate.value,
        style = titleStyle,
        text = title
    )
}
